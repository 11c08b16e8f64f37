/*
 * Runs a suspending block on the IO dispatcher as a child coroutine and passes its result or
 * exception back through a cancellable continuation. The connection is disconnected once the block
 * finishes or fails, and also when the caller is cancelled.
 */
package app.elsalor.messenger.data.chat.remote

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Closes [HttpURLConnection] when the coroutine is cancelled (stops streaming uploads). */
internal suspend fun <T> HttpURLConnection.withCancellableUpload(block: suspend () -> T): T = coroutineScope {
    suspendCancellableCoroutine { continuation ->
        val worker = launch(Dispatchers.IO) {
            try {
                continuation.resume(block())
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            } finally {
                disconnect()
            }
        }
        // Disconnecting here, not only in the worker's finally, stops a transfer that is blocked
        // in socket I/O.
        continuation.invokeOnCancellation {
            worker.cancel()
            disconnect()
        }
    }
}
