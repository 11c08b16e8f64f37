package app.elsalor.messenger.feature.chat

import android.content.Context
import app.elsalor.messenger.core.designsystem.component.GalleryMedia

/**
 * Shares the source using the media's MIME type and file name.
 */
private suspend fun shareAttachment(
    context: Context,
    source: String,
    media: GalleryMedia,
) {
    shareMediaAttachment(
        context = context,
        source = source,
        mimeType = media.mimeType,
        fileName = media.fileName,
    )
}
