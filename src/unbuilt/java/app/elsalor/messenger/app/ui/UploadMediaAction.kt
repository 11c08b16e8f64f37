/*
 * Uploads the attachment at attachmentUri with an optional Base64 preview, relays progress to
 * onUploadProgress and returns the repository's result.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri

private class UploadMediaAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository
) {
    suspend operator fun invoke(
        attachmentUri: Uri,
        previewBase64: String?,
        onUploadProgress: (Float) -> Unit
    ) = groupChatRepository.uploadMedia(
        attachmentUri = attachmentUri,
        previewBase64 = previewBase64,
        onProgress = onUploadProgress
    )
}
