/*
 * Copies a media attachment into a file under the app cache on the IO dispatcher, then offers it
 * to other apps through a share chooser. The bytes come from copyAttachmentSourceToOutput. If the
 * copy fails, the file is deleted and a toast is shown on the main thread. On success the file is
 * exposed as a FileProvider URI inside an ACTION_SEND intent.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun shareMediaAttachment(
    context: Context,
    source: String,
    mimeType: String?,
    fileName: String?,
) = withContext(Dispatchers.IO) {
    // A null or blank type falls back to the wildcard type, which also becomes the intent's type.
    val resolvedMime = mimeType?.trim()?.takeIf { it.isNotEmpty() } ?: "*/*"
    // If the platform knows no extension, the type prefix picks one: for example "video/x-custom"
    // gives mp4, and any type that is neither video nor audio gives jpg.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolvedMime)
        ?: when {
            resolvedMime.startsWith("video/") -> "mp4"
            resolvedMime.startsWith("audio/") -> "m4a"
            else -> "jpg"
        }
    // The query and path are stripped, so "a/b/clip.mov?x=1" becomes "clip.mov". An empty result
    // falls back to a timestamped name.
    val stem = fileName
        ?.substringBefore('?')
        ?.substringAfterLast('/')
        ?.takeIf { it.isNotEmpty() }
        ?: "elsalor_media_${System.currentTimeMillis()}"
    val finalName = if (stem.contains('.')) stem else "$stem.$extension"
    val shareDir = File(context.cacheDir, "attachments/share").apply { mkdirs() }
    val destination = File(shareDir, finalName)
    try {
        destination.outputStream().use { output ->
            copyAttachmentSourceToOutput(
                context = context,
                source = source,
                output = output,
                mimeType = resolvedMime,
                fileName = finalName,
            )
        }
    } catch (e: Exception) {
        // If the copy fails, the partial file is removed, nothing is shared and a toast says why.
        destination.delete()
        // Cancellation is rethrown after the cleanup, so the coroutine stops without a toast.
        if (e is CancellationException) throw e
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                context.getString(R.string.chat_download_failed, e.message ?: context.getString(R.string.chat_error_try_again)),
                Toast.LENGTH_SHORT,
            ).show()
        }
        return@withContext
    }
    val uri = FileProvider.getUriForFile(
        context.applicationContext,
        "${context.packageName}.fileprovider",
        destination,
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = resolvedMime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, null).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}
