/*
 * Copies a cached diagnostics file into a chosen document, then deletes the cached copy. The file
 * work runs on the IO dispatcher while the exporting flag is raised. A toast then reports success
 * or failure.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCallDiagnosticsDocument(
    uri: Uri?,
    context: Context,
    saved: String,
    failure: String,
    exporting: MutableState<Boolean>,
    path: String
) {
    exporting.value = true
    try {
        withContext(Dispatchers.IO) {
            val source = File(context.cacheDir, "call-diagnostics/$path")
            // A null uri skips the copy, but the cached file is still deleted below.
            uri?.let { destination ->
                checkNotNull(context.contentResolver.openOutputStream(destination)).use { output ->
                    FileInputStream(source).use { input ->
                        input.copyTo(output)
                    }
                }
            }
            source.delete()
        }
        if (uri != null) Toast.makeText(context, saved, Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an export failure.
        throw error
    } catch (_: Exception) {
        Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
    } finally {
        // The flag is cleared on every exit path, including cancellation.
        exporting.value = false
    }
}
