/*
 * Shares the diagnostics report by caching it on IO, exposing it through a FileProvider content
 * URI and opening a share chooser. The exporting flag is reset afterwards, whether the share
 * succeeds, fails or is cancelled.
 */
package app.elsalor.messenger.feature.calls

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareCallDiagnostics(
    context: Context,
    title: String,
    failure: String,
    frozen: CallDiagnosticsState,
    exporting: MutableState<Boolean>,
) {
    try {
        // Only the file write runs on IO; the URI lookup, the chooser launch and the toast run
        // back on the caller's context.
        val file = withContext(Dispatchers.IO) { cacheReport(context.cacheDir, frozen) }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData carries the URI as well, so the read grant also reaches it on the
                // chooser's targets.
                clipData = ClipData.newRawUri("Call diagnostics", uri)
                // The read grant lets the receiving app open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            title,
        ))
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine still stops, and only real failures show the
        // toast.
        if (exception is CancellationException) throw exception
        Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
    } finally {
        exporting.value = false
    }
}
