/*
 * Copies an image attachment into the app cache and returns a FileProvider content Uri for it,
 * running on the IO dispatcher with any failure returned as a failed Result. The public function
 * checks the MIME type, creates a uniquely named file under attachments/clipboard, and passes an
 * open stream to copyAttachmentSourceToOutput. If that copy throws, the file is deleted.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareImageAttachmentClipboardUri(
    context: Context,
    source: String,
    mimeType: String?,
    fileName: String?
): Result<Uri> = withContext(Dispatchers.IO) {
    runCatching {
        // A null type, or one that doesn't start with "image/" after trimming, throws here and
        // becomes a failed Result; " image/png " passes as "image/png".
        val resolvedMimeType = mimeType
            ?.trim()
            ?.takeIf { it.startsWith("image/") }
            ?: throw IOException("Only image attachments can be copied.")
        val clipboardContext = context.applicationContext
        val output = createClipboardImageFile(clipboardContext, resolvedMimeType, fileName)
        try {
            FileOutputStream(output).use { destination ->
                copyAttachmentSourceToOutput(
                    context = clipboardContext,
                    source = source,
                    output = destination,
                    mimeType = resolvedMimeType,
                    fileName = fileName
                )
            }
        } catch (error: Exception) {
            // Drop the partially written file before reporting the failure
            output.delete()
            // Rethrowing keeps the error inside runCatching, so the caller sees a failure rather
            // than a Uri to a partial file.
            throw error
        }
        FileProvider.getUriForFile(
            clipboardContext,
            "${clipboardContext.packageName}.fileprovider",
            output
        )
    }
}

private fun createClipboardImageFile(
    context: Context,
    mimeType: String,
    fileName: String?
): File {
    val directory = File(context.cacheDir, "attachments/clipboard").apply { mkdirs() }
    val extension = imageExtensionFor(mimeType)
    // For "../pics/cat.photo.png" this yields "cat.photo". A name with no dot is kept whole, and a
    // blank result falls back to "elsalor_image".
    val baseName = fileName
        ?.substringBeforeLast('.', fileName)
        ?.let(::sanitizeClipboardFileName)
        ?.takeIf { it.isNotBlank() }
        ?: "elsalor_image"
    // The millisecond suffix keeps repeated copies of the same name from overwriting each other.
    return File(directory, "${baseName}_${System.currentTimeMillis()}.$extension")
}

private fun sanitizeClipboardFileName(name: String): String =
    name.substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\u0000-\\u001F<>:\"|?*]"), "_")
        .trim()

private fun imageExtensionFor(mimeType: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
