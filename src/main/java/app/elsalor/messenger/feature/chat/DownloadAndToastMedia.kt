package app.elsalor.messenger.feature.chat

import android.content.Context
import android.widget.Toast
import app.elsalor.messenger.core.designsystem.component.GalleryMedia

/**
 * Reports the outcome as a short toast; a failure without a message tells the user to try again.
 */
private suspend fun downloadAndToastMedia(
    context: Context,
    source: String,
    media: GalleryMedia,
) {
    val result = downloadChatAttachment(
        context = context,
        source = source,
        mimeType = media.mimeType,
        fileName = media.fileName,
    )
    result.onSuccess {
        Toast.makeText(context, "Скачивание завершено", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            "Не удалось скачать: ${error.message ?: "попробуйте ещё раз"}",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
