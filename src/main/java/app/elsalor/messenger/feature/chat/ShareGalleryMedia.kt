/*
 * Shares a profile gallery item by passing its URL, MIME type and file name unchanged to the
 * common media sharing helper.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import app.elsalor.messenger.core.designsystem.component.GalleryMedia

/**
 * Поделиться медиа из сетки медиа профиля чата.
 */
suspend fun shareGalleryMedia(context: Context, item: GalleryMedia) {
    shareMediaAttachment(
        context,
        item.url,
        item.mimeType,
        item.fileName,
    )
}
