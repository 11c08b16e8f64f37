/*
 * Downloads a profile gallery item through the common chat attachment downloader and reports the
 * outcome in a short toast.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.widget.Toast

import app.elsalor.messenger.core.designsystem.component.GalleryMedia

/**
 * Скачивание медиа из сетки медиа профиля чата.
 */
suspend fun downloadGalleryMedia(context: Context, item: GalleryMedia) {
    val result = downloadChatAttachment(
        context,
        item.url,
        item.mimeType,
        item.fileName,
    )
    // A failure whose exception has no message falls back to a generic "try again" hint.
    val message = result.fold(
        onSuccess = { "Скачивание завершено" },
        onFailure = { "Не удалось скачать: ${it.message ?: "попробуйте ещё раз"}" },
    )
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
