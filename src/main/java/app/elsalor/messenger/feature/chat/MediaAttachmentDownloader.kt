/*
 * Copies a chat attachment from a bare file path, a file, content or resource URI, or an http(s)
 * URL into one of two places: a private cache file that a viewer app is asked to open, or a new
 * MediaStore entry in shared storage. Both entry points first normalize the MIME type and build a
 * sanitized display name, then stream the bytes through copyAttachmentSourceToOutput. Opening
 * copies on the IO dispatcher, wraps the file in a FileProvider URI and starts ACTION_VIEW on
 * Main, reporting failures as a toast. Downloading returns a Result<Uri> and deletes the
 * MediaStore entry again if writing fails.
 */
package app.elsalor.messenger.feature.chat

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import app.elsalor.messenger.core.mediacache.DiskMediaCache
import app.elsalor.messenger.core.mediacache.MediaKind
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openChatAttachment(
    context: Context,
    source: String,
    mimeType: String?,
    fileName: String?
) {
    try {
        val uri = withContext(Dispatchers.IO) {
            val resolvedMimeType = normalizeDownloadMimeType(mimeType)
            val displayName = buildDownloadDisplayName(fileName, source, resolvedMimeType)
            // A fresh UUID folder for each call lets the file keep its display name for the
            // viewer, so two attachments with the same name cannot overwrite each other.
            val cacheDir = File(context.cacheDir, "attachments/open/${UUID.randomUUID()}").apply { mkdirs() }
            val target = File(cacheDir, displayName)
            try {
                target.outputStream().use { output ->
                    copyAttachmentSourceToOutput(context, source, output, mimeType, displayName)
                }
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
            } catch (exception: Exception) {
                // Deletes the whole per-call folder so a partial copy does not stay in the cache,
                // then rethrows so the outer catch reports the failure.
                cacheDir.deleteRecursively()
                throw exception
            }
        }
        val effectiveMimeType = listOf(
            mimeType?.takeIf { it.contains('/') && !it.endsWith("/*") && it != "application/octet-stream" },
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName?.substringAfterLast('.')?.lowercase().orEmpty())
        ).firstNotNullOfOrNull { it } ?: "application/octet-stream"
        withContext(Dispatchers.Main) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, effectiveMimeType)
                // The read grant lets the viewer open the FileProvider URI, and NEW_TASK allows
                // starting from a context that is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown to the user as a failed open.
        throw cancellation
    } catch (exception: Exception) {
        withContext(Dispatchers.Main) {
            // An ActivityNotFoundException means no installed app handles the type, so it gets its
            // own message; any other error shows the generic one.
            Toast.makeText(
                context,
                context.getString(
                    if (exception is ActivityNotFoundException) {
                        R.string.chat_attachment_no_viewer
                    } else {
                        R.string.chat_attachment_open_failed
                    }
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

suspend fun downloadChatAttachment(
    context: Context,
    source: String,
    mimeType: String?,
    fileName: String?
): Result<Uri> = withContext(Dispatchers.IO) {
    runCatching {
        val appContext = context.applicationContext
        val resolvedMimeType = normalizeDownloadMimeType(mimeType)
        val displayName = buildDownloadDisplayName(fileName, source, resolvedMimeType)
        val collection = mediaStoreCollectionFor(resolvedMimeType)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, resolvedMimeType)
            // On Q and later the entry goes into an app subfolder and stays pending, hidden from
            // other apps, until the copy finishes and the flag is cleared below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePathFor(resolvedMimeType))
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // insert can return null, for example when the provider refuses the entry, so that case
        // becomes an IOException inside the Result.
        val destinationUri = appContext.contentResolver.insert(collection, values)
            ?: throw IOException("Could not create destination file.")
        try {
            appContext.contentResolver.openOutputStream(destinationUri)?.use { output ->
                copyAttachmentSourceToOutput(appContext, source, output, resolvedMimeType, displayName)
            } ?: throw IOException("Could not open destination file.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appContext.contentResolver.update(
                    destinationUri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null
                )
            }
        } catch (exception: Exception) {
            // Remove the half-written MediaStore entry
            appContext.contentResolver.delete(destinationUri, null, null)
            throw exception
        }
        destinationUri
    }
}

suspend fun copyAttachmentSourceToOutput(
    context: Context,
    source: String,
    output: OutputStream,
    mimeType: String? = null,
    fileName: String? = null
) {
    val uri = Uri.parse(source)
    // Lowercasing with Locale.US lets "HTTPS" or "File" match. A bare path has no scheme and falls
    // through to the else branch.
    when (uri.scheme?.lowercase(Locale.US)) {
        ContentResolver.SCHEME_FILE -> {
            val path = uri.path ?: throw IOException("Could not resolve source file.")
            File(path).inputStream().use { it.copyTo(output) }
        }
        ContentResolver.SCHEME_ANDROID_RESOURCE,
        ContentResolver.SCHEME_CONTENT -> {
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.copyTo(output)
            } ?: throw IOException("Could not open source attachment.")
        }
        "http", "https" -> {
            // The media kind comes from the MIME type or the file name, and the cached copy
            // returned by DiskMediaCache is streamed to the output.
            val kind = MediaKind.fromMimeType(mimeType, fileName)
            val cache = DiskMediaCache(context)
            cache.get(source, kind).inputStream().use { it.copyTo(output) }
        }
        else -> {
            // No recognised scheme: treat the source as a plain file path
            File(source).inputStream().use { it.copyTo(output) }
        }
    }
}

/**
 * Media types go to their own collections. Other files use Downloads, which exists only from Q on;
 * older devices use the generic Files collection.
 */
private fun mediaStoreCollectionFor(mimeType: String): Uri = when {
    mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
    else -> MediaStore.Files.getContentUri("external")
}

/**
 * Called only on Q and later, where RELATIVE_PATH is honoured.
 */
private fun relativePathFor(mimeType: String): String = when {
    mimeType.startsWith("image/") -> Environment.DIRECTORY_PICTURES + "/Elsalor Messenger"
    mimeType.startsWith("video/") -> Environment.DIRECTORY_MOVIES + "/Elsalor Messenger"
    mimeType.startsWith("audio/") -> Environment.DIRECTORY_MUSIC + "/Elsalor Messenger"
    else -> Environment.DIRECTORY_DOWNLOADS + "/Elsalor Messenger"
}

private fun normalizeDownloadMimeType(mimeType: String?): String =
    mimeType?.trim()?.takeIf { it.isNotEmpty() && it != "*/*" } ?: "application/octet-stream"

private fun buildDownloadDisplayName(fileName: String?, source: String, mimeType: String): String {
    // Tries the fileName first, then the source's last path segment without query or fragment,
    // then a timestamped name.
    val candidate = fileName?.trim()?.takeIf { it.isNotEmpty() }
        ?: Uri.parse(source).lastPathSegment?.substringBefore('?')?.substringBefore('#')?.takeIf { it.isNotEmpty() }
        ?: "elsalor_attachment_${System.currentTimeMillis()}"
    // Keeps only the part after the last slash or backslash and replaces control and reserved
    // characters. For example, "dir\a:b?.txt" becomes "a_b_.txt", and a result that is empty after
    // trimming falls back to a timestamped name.
    val safeName = candidate
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\u0000-\\u001F<>:\"|?*]"), "_")
        .trim()
        .ifEmpty { "elsalor_attachment_${System.currentTimeMillis()}" }
    // An extension is added only when the name has no dot, so "photo" with "image/png" becomes
    // "photo.png".
    return if (safeName.substringAfterLast('/').contains('.')) safeName else "$safeName.${extensionFor(mimeType)}"
}

/**
 * The platform MIME table is tried first; an unknown subtype falls back by family, for example
 * "video/x-custom" gives "mp4".
 */
private fun extensionFor(mimeType: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        ?: when {
            mimeType.startsWith("image/") -> "jpg"
            mimeType.startsWith("video/") -> "mp4"
            mimeType.startsWith("audio/") -> "m4a"
            else -> "bin"
        }
