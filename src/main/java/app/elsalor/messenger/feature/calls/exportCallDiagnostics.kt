/*
 * Prepares a diagnostics export and resets the exporting flag afterwards, whether it succeeds,
 * fails or is cancelled.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the frozen snapshot to the cache on IO, remembers the file name and
// opens the system document picker.
internal suspend fun exportCallDiagnostics(
    saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    failure: String,
    frozen: CallDiagnosticsState,
    pendingDocument: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    try {
        val name = withContext(Dispatchers.IO) { cacheReport(context.cacheDir, frozen).name }
        // The cached file's name is stored before the picker opens, so it is already set when the
        // picker's result comes back.
        pendingDocument.value = name
        // This argument is only the file name suggested in the picker, separate from the cached
        // file's own name.
        saveDocument.launch("elsalor-call-diagnostics.json")
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine still stops, and only real failures reach the
        // toast.
        if (exception is CancellationException) throw exception
        // The stored name is cleared so no stale name is left after a failure.
        pendingDocument.value = null
        Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
    } finally {
        exporting.value = false
    }
}
