package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.FolderRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource
import app.elsalor.messenger.data.chat.remote.StickerRemoteDataSource

/**
 * Everything after uploader is optional and defaults to null, so the class can be built with only
 * the remote and uploader. isSessionCurrent defaults to always returning true.
 */
class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val uploader: MediaUploadDataSource,
    private val stickerRemote: StickerRemoteDataSource? = null,
    private val folderRemote: FolderRemoteDataSource? = null,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeRepository: E2eeRepository? = null,
    private val peerId: String? = null,
    private val ownerUserId: String? = null,
    private val allowUnencryptedText: Boolean = false,
    private val isSessionCurrent: suspend () -> Boolean = { true },
) : ChatRepository {

    // Private companion, so the placeholder is visible only inside this class; being deprecated,
    // any reference to it draws a compiler warning.
    private companion object {
        /**
         * Placeholder text for encrypted messages.
         */
        @Deprecated("Encrypted message placeholder")
        const val ENCRYPTED_MESSAGE_PLACEHOLDER = "Encrypted message"
    }

}
