package app.elsalor.messenger.data.chat.repository

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.MessageAttachment
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.model.attachmentTypeFromMime
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource
import app.elsalor.messenger.data.chat.remote.StickerRemoteDataSource

/**
 * peerId is the recipient for encrypting attachment captions.
 */
class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val uploader: MediaUploadDataSource,
    private val stickerRemote: StickerRemoteDataSource? = null,
    private val peerId: String,
) : ChatRepository {

    // ── Геолокация ────────────────────────────────────────────────────────

    override suspend fun shareLocation(
        threadId: String,
        lat: Double,
        lng: Double,
        description: String?,
        clientRequestId: String?,
    ): ChatMessage {
        val r = remote.shareLocation(threadId, lat, lng, description, clientRequestId)
        return toChatMessage(r)
    }

    // ── Квик-реакции ──────────────────────────────────────────────────────

    override suspend fun getDisabledReactionEmojis(chatId: String): List<String> =
        remote.getDisabledReactionEmojis(chatId)

    override suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> =
        remote.setDisabledReactionEmojis(chatId, disabledEmojis)

    // ── Вложения ──────────────────────────────────────────────────────────

    override suspend fun sendAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        text: String?,
        clientRequestId: String?,
        onProgress: (Float) -> Unit,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
    ): ChatMessage {
        // Encryption runs before the upload. Null or blank captions skip it, and then the plain
        // text is sent unchanged.
        val encPayload = text?.takeIf { it.isNotBlank() }?.let { tryEncrypt(it, peerId) }
        val upload = uploader.uploadFile(
            threadId = threadId,
            localUri = localUri,
            mimeType = mimeType,
            onProgress = onProgress,
        )
        // A round video always overrides the media type the uploader detected.
        val effectiveMediaType = if (isRoundVideo) "round-video" else upload.mediaType
        val effectiveText = encPayload?.ciphertext ?: text
        val remoteMsg = remote.sendAttachment(
            threadId = threadId,
            text = effectiveText,
            mediaUrl = upload.mediaUrl,
            mediaType = effectiveMediaType,
            originalName = upload.originalName,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
            isRoundVideo = isRoundVideo,
            encryptionIv = encPayload?.iv,
        )
        val type = attachmentTypeFromMime(mimeType)
        val base = toChatMessage(remoteMsg).let { msg ->
            if (encPayload != null) {
                // The server echo carries the ciphertext, so the local copy puts the plaintext
                // back for display and keeps the ciphertext and IV beside it.
                msg.copy(
                    text = text ?: "",
                    encryptedText = encPayload.ciphertext,
                    encryptionIv = encPayload.iv,
                    isEncrypted = true,
                )
            } else msg
        }
        // The attachment is rebuilt from local data: the type and mimeType come from the caller
        // and the size from the upload. Only the URL prefers the server's value, falling back to
        // the uploaded URL.
        val effectiveUrl = base.attachment?.url ?: upload.mediaUrl
        // The message counts as round video if either the caller or the server marks it so.
        val effectiveIsRound = isRoundVideo || base.attachment?.isRoundVideo == true
        return base.copy(
            attachment = MessageAttachment(
                type = type,
                url = effectiveUrl,
                mimeType = mimeType,
                sizeBytes = upload.sizeBytes,
                originalName = upload.originalName,
                isRoundVideo = effectiveIsRound,
            )
        )
    }

    override suspend fun getStickerPacks(): List<StickerPack> =
        stickerRemote?.getStickerPacks() ?: emptyList()

    /**
     * Unlike the other sticker reads, a missing sticker source throws here instead of returning an
     * empty value.
     */
    override suspend fun getStickerPack(packId: String): StickerPack =
        stickerRemote?.getStickerPack(packId)
            ?: throw UnsupportedOperationException("Наборы стикеров недоступны.")

    override suspend fun getUserStickerState(): UserStickerState =
        stickerRemote?.getUserStickerState() ?: UserStickerState(emptyList(), emptyList(), emptyMap())

    /**
     * Without a sticker source the update is dropped silently.
     */
    override suspend fun updateUserStickerState(state: UserStickerState) {
        stickerRemote?.updateUserStickerState(state)
    }

    override suspend fun sendSticker(
        threadId: String,
        sticker: Sticker,
        clientRequestId: String?,
        replyToMessageId: String?,
    ): ChatMessage {
        val remoteMsg = remote.sendStickerMessage(
            threadId = threadId,
            stickerId = sticker.id,
            packId = sticker.packId,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
        )
        val message = toChatMessage(remoteMsg)
        // A sticker payload from the server wins. Otherwise one is built from the local sticker,
        // with animated stickers as "lottie" and the rest as "png".
        if (message.sticker != null) return message
        return message.copy(
            sticker = StickerMessagePayload(
                stickerId = sticker.id,
                packId = sticker.packId,
                mediaType = if (sticker.isAnimated) "lottie" else "png",
                thumbnailUrl = sticker.thumbnailUrl,
                mediaUrl = sticker.url,
                emoji = sticker.emoji,
            ),
        )
    }

}
