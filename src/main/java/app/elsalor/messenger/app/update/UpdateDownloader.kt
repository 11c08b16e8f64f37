/*
 * Fetches an APK over HTTP into a fixed file under the app's external files directory, hashing
 * each chunk as it is written and reporting whole-percent progress through a callback. The
 * download call prepares the file, streams and hashes it, then compares hex digests. The file is
 * returned only on a match, and every failure path deletes it before the exception propagates.
 * UpdateController calls it with the manifest's URL and hash.
 */
package app.elsalor.messenger.app.update

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

private const val TAG = "AppUpdate"
private const val APK_FILE_NAME = "elsalor-update.apk"
private const val BUFFER_SIZE = 8192

/**
 * Downloads the APK from a remote URL into app-private external storage and
 * verifies its SHA-256 against the expected hash. The APK is only trusted
 * once the hash matches; a mismatch deletes the partial file and fails closed.
 *
 * All network and disk work runs on [Dispatchers.IO].
 */
object UpdateDownloader {
    suspend fun download(
        context: Context,
        url: String,
        expectedSha256: String,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The path is the same for every call, so starting a download discards any APK left by an
        // earlier one.
        val target = prepareTargetFile(context)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true

        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code while downloading APK")
            }
            val contentLength = connection.contentLengthLong
            // A missing or zero Content-Length is treated as unknown, so progress stays at 0 until
            // the stream ends.
            val knownLength = if (contentLength > 0) contentLength else -1L

            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var downloaded = 0L
                    var lastPercent = -1
                    onProgress(0)
                    while (true) {
                        // Cancelling the coroutine throws here between chunks, and the catch below
                        // then deletes the partial file.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        if (knownLength > 0) {
                            // Multiplying before dividing keeps integer precision: 4,500,000 of
                            // 9,000,000 bytes gives 450,000,000 / 9,000,000 = 50. The clamp holds
                            // the value at 100 if the body is longer than announced.
                            val percent = ((downloaded * 100L) / knownLength).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                    if (knownLength <= 0 && lastPercent != 100) {
                        onProgress(100)
                    }
                }
            }

            val actualSha256 = bytesToHex(digest.digest())
            // Case is ignored so an uppercase manifest hash matches the lowercase hex built below.
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                target.delete()
                Log.d(TAG, "SHA-256 mismatch: expected=$expectedSha256 actual=$actualSha256")
                throw SecurityException("APK SHA-256 mismatch")
            }
            Log.d(TAG, "APK downloaded and verified: ${target.absolutePath}")
            target
        } catch (e: Throwable) {
            // This covers HTTP errors, I/O errors, cancellation and the hash mismatch, so no
            // unverified file stays on disk.
            target.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    private fun prepareTargetFile(context: Context): File {
        val directory = File(context.getExternalFilesDir(null), "updates")
        directory.mkdirs()
        val target = File(directory, APK_FILE_NAME)
        if (target.exists()) target.delete()
        return target
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // A Byte is formatted as unsigned, so -1 becomes "ff", and 32 digest bytes give 64
            // characters.
            builder.append("%02x".format(byte))
        }
        return builder.toString()
    }
}
