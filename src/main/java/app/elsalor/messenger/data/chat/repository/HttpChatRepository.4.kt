package app.elsalor.messenger.data.chat.repository

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.ChatMessagePage
import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource

class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val uploader: MediaUploadDataSource,
    private val peerId: String,
) : ChatRepository {

    override suspend fun sendAttachmentByUrl(
        threadId: String, mediaUrl: String, mimeType: String, fileName: String, text: String?,
        clientRequestId: String,
    ): ChatMessage {
        // Only a non-blank caption is encrypted; otherwise the plain text (or null) is sent.
        val payload = if (!text.isNullOrBlank()) tryEncrypt(text, peerId) else null
        // With no payload (blank caption, or tryEncrypt gave null), the caption goes out as it
        // stands and iv stays null.
        val ciphertext = payload?.ciphertext ?: text
        val iv = payload?.iv
        return remote.sendAttachment(
            threadId = threadId,
            text = ciphertext,
            mediaUrl = mediaUrl,
            mimeType = mimeType,
            fileName = fileName,
            clientRequestId = clientRequestId,
            null,
            e2e = iv,
        ).toChatMessage().let {
            // The server echo carries only ciphertext, so the local copy gets the plain caption
            // back in text and keeps the ciphertext in body and the iv in e2e, marked sealed.
            if (payload != null) it.copy(text = text ?: "", e2e = payload.iv, body = payload.ciphertext, sealed = true) else it
        }
    }

    override suspend fun uploadMedia(uri: Uri, mimeType: String, onProgress: (Float) -> Unit): String {
        val response = uploader.uploadFile(
            threadId = "",
            uri = uri,
            mimeType = mimeType,
            onProgress = onProgress,
        )
        return response.mediaUrl
    }

    override suspend fun getMessages(
        threadId: String, limit: Int, before: Long?, after: Long?,
    ): List<ChatMessage> {
        // Results are filtered again by strict timestamp, with before taking precedence over
        // after. With after, the first limit entries are kept, otherwise the last limit. Messages
        // that tryDecrypt cannot open keep their received form.
        return remote.getMessages(threadId, limit, before, after)
            .map { it.toChatMessage().let { msg -> tryDecrypt(it, msg) ?: msg } }
            .let { msgs -> if (before != null) msgs.filter { it.timestamp < before } else if (after != null) msgs.filter { it.timestamp > after } else msgs }
            .let { msgs ->
                if (after != null) msgs.take(limit) else msgs.takeLast(limit)
            }
    }

    override suspend fun getServiceEvents(threadId: String, since: Long, until: Long): List<ChatServiceEvent> {
        return remote.getServiceEvents(threadId, since, until)
    }

    override suspend fun getMessagePage(
        threadId: String, limit: Int, beforeId: String?, afterId: String?, aroundId: String?, at: Long?,
    ): ChatMessagePage {
        val page = remote.getMessagePage(threadId, limit, beforeId, afterId, aroundId, at)
        // hasOlder and hasNewer pass through unchanged.
        return ChatMessagePage(
            messages = page.messages
                .map { it.toChatMessage().let { msg -> tryDecrypt(it, msg) ?: msg } },
            hasOlder = page.hasOlder,
            hasNewer = page.hasNewer,
        )
    }

}
