package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeCryptoBox
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.remote.BootstrapPayload
import app.elsalor.messenger.data.auth.remote.E2eeBackupPayload
import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eePublicKeyLookup: (suspend (userId: String, token: String?) -> ECPublicKey?)? = null,
) {

    /**
     * Returns the session unchanged when no key store or key lookup is configured. Each chat is
     * handled on its own, and any chat that cannot be decrypted keeps its original preview.
     */
    private suspend fun decryptChatPreviews(
        session: AuthenticatedSession,
    ): AuthenticatedSession {
        val keyManager = e2eeKeyManager ?: return session
        val keyLookup = e2eePublicKeyLookup ?: return session
        // Keys held for a different user are never used, so the previews stay encrypted.
        if (!keyManager.isAvailable() || !keyManager.isKeyOwnedBy(session.user.id)) {
            return session
        }
        val ownPrivateKey = keyManager.getPrivateKeyForUser(session.user.id) ?: return session

        val updatedChats = session.chats.map { chat ->
            val message = chat.lastMessage ?: return@map chat
            val encryptedText = message.text?.takeIf { it.isNotBlank() } ?: return@map chat
            val iv = message.iv?.takeIf { it.isNotBlank() } ?: return@map chat
            val peerId = chat.previewKeyOwnerId(session.user.id) ?: return@map chat
            // A failed key lookup leaves the preview as it is; cancellation still propagates.
            val peerKey = try {
                keyLookup(peerId, session.token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return@map chat
            val decrypted = decryptPreviewText(
                encryptedText = encryptedText,
                iv = iv,
                ownPrivateKey = ownPrivateKey,
                peerKey = peerKey,
            ) ?: return@map chat
            // The iv is cleared along with the decrypted text, so the preview no longer carries
            // encryption data.
            chat.copy(lastMessage = message.copy(text = decrypted, iv = null))
        }

        return session.copy(chats = updatedChats)
    }

    private suspend fun decryptPreviewText(
        encryptedText: String,
        iv: String,
        ownPrivateKey: java.security.PrivateKey,
        peerKey: ECPublicKey,
    ): String? = withContext(Dispatchers.IO) {
        // Any decryption error becomes null, and the caller keeps the encrypted preview.
        runCatching {
            E2eeCryptoBox.decryptForChatKey(
                encryptedText = encryptedText,
                iv = iv,
                ourPrivateKey = ownPrivateKey,
                otherPublicKey = peerKey,
            )
        }.getOrNull()
    }

    // The user whose public key encrypted the preview: the peer for own messages, otherwise the sender.
    private fun SessionChat.previewKeyOwnerId(currentUserId: String): String? {
        // Group and channel previews are never decrypted here.
        if (!isGroup && !isChannel) {
            if (lastMessage?.senderId == currentUserId) {
                // Prefers the first loaded member and falls back to the first raw id.
                return otherMembers.firstOrNull()?.id ?: otherUserIds.firstOrNull()
            }
            val message = lastMessage
            if (message != null) {
                return message.senderId
            }
        }
        return null
    }

    // Encodes a key coordinate as exactly 32 bytes, base64url without padding.
    private fun validateBackupPublicKeyCoordinate(integer: BigInteger): String {
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
            integer.toByteArray().let { raw ->
                if (raw.size > 32) {
                    // toByteArray is signed, so a coordinate with its top bit set comes out as 33
                    // bytes with a leading zero. Keeping the last 32 bytes drops that sign byte.
                    raw.copyOfRange(raw.size - 32, raw.size)
                } else {
                    // Shorter values are left-padded with zeros. For example, 31 bytes become 32,
                    // which always encodes to 43 characters.
                    ByteArray(32 - raw.size) + raw
                }
            },
        )
        return encoded
    }

    private fun BootstrapPayload.toAuthenticatedSession(
        token: String,
    ): AuthenticatedSession {
        return AuthenticatedSession(
            token = token,
            contractsVersion = contractsVersion,
            serverTimeIso = serverTimeIso,
            user = user,
            chats = chats,
            e2ee = e2ee,
            realtime = realtime,
        )
    }

    private fun RestoreSessionResult.toAuthActionResult(): AuthActionResult = when (this) {
        is RestoreSessionResult.Success -> AuthActionResult.Success(session)
        is RestoreSessionResult.Expired -> AuthActionResult.Failure(message)
        RestoreSessionResult.NoSession -> AuthActionResult.Failure(SECURE_STORAGE_UNAVAILABLE_MESSAGE)
        is RestoreSessionResult.Failure -> AuthActionResult.PendingStoredSession(message)
    }

    private fun E2eeBackupPayload.hasAccountPasswordBackup(): Boolean {
        // The type matches case-insensitively, and both the encrypted key and the salt must be
        // non-blank.
        return keyBackupType.equals(ACCOUNT_PASSWORD_BACKUP_TYPE, ignoreCase = true) &&
            !encryptedPrivateKey.isNullOrBlank() &&
            !keySalt.isNullOrBlank()
    }

    companion object {
        private const val ACCOUNT_PASSWORD_BACKUP_TYPE = "account_password"
        private const val SECURE_STORAGE_UNAVAILABLE_MESSAGE =
            "Безопасное хранилище сессии недоступно."
    }
}
