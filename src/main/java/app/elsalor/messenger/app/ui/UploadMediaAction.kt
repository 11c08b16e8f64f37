/*
 * Uploads the file at the given Uri under fileName through the repository, passes onProgress
 * along, and returns the repository's String result; no route is needed.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri
import app.elsalor.messenger.core.common.repository.ChatRepository

class UploadMediaAction(
    private val groupChatRepository: ChatRepository,
) {
    suspend operator fun invoke(uri: Uri, fileName: String, onProgress: (Float) -> Unit): String {
        return groupChatRepository.uploadMedia(uri, fileName, onProgress)
    }
}
