package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.E2eeBackupPayload
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class AuthRepository(
    private val sessionTokenStore: SessionTokenStore,
    private val e2eePublicKeyLookup: (suspend (recipientUserId: String, accessToken: String) -> ECPublicKey?)? = null,
    private val e2eeBackupCrypto: E2eeKeyBackupCrypto,
) {

    // / операция со старым поколением больше не коммитит состояние сессии поверх следующей.
    private val lifecycle = AtomicLong(0)

    private data class CloudBackupKeyMaterial(
        val privateKeyJwk: String,
        val publicKeyJwk: String?,
    )

    private suspend fun resolvePrivateKeyForCloudBackup(
        manager: E2eeKeyStore,
        backupState: E2eeBackupPayload,
        unlockPassword: String?,
        ownerUserId: String,
        token: String,
        generation: Long,
    ): CloudBackupKeyMaterial {
        // A key already held locally wins, and the backup is not decrypted.
        if (hasLocalE2eePrivateKeyForUser(ownerUserId, token)) {
            val privateKeyJwk = manager.exportPrivateKeyJwkForUser(ownerUserId) ?: throw E2eeBackupImportException()
            return CloudBackupKeyMaterial(
                privateKeyJwk = privateKeyJwk,
                publicKeyJwk = manager.exportPublicKeyJwk(),
            )
        }

        // Blank fields count as absent.
        val encryptedPrivateKey = backupState.encryptedPrivateKey?.takeIf { it.isNotBlank() }
        val keySalt = backupState.keySalt?.takeIf { it.isNotBlank() }
        val isSafeEncryptedBackup = backupState.hasKeyBackup &&
            encryptedPrivateKey != null &&
            keySalt != null
        if (isSafeEncryptedBackup) {
            val password = unlockPassword?.takeIf { it.isNotBlank() }
                ?: throw E2eeBackupMissingUnlockPasswordException()
            val privateKeyJwk = decryptBackupOrThrow(
                encryptedPrivateKey = encryptedPrivateKey,
                keySalt = keySalt,
                password = password,
            )
            validateBackupPublicKey(
                privateKeyJwk = privateKeyJwk,
                userId = ownerUserId,
                token = token,
            )
            importOwnedKey(manager, privateKeyJwk, ownerUserId, token, generation)
            return CloudBackupKeyMaterial(
                privateKeyJwk = privateKeyJwk,
                publicKeyJwk = manager.exportPublicKeyJwk(),
            )
        }
        // The server already holds keys here but there is no usable backup, so a fresh pair would
        // leave earlier history unreadable. Only an account without keys gets a new pair.
        val canCreateNewBackup = !backupState.hasKeys
        if (canCreateNewBackup) {
            val keyPair = manager.createKeyPairJwks()
                ?: throw E2eeBackupCreateKeyException()
            importOwnedKey(manager, keyPair.privateKeyJwk, ownerUserId, token, generation)
            return CloudBackupKeyMaterial(
                privateKeyJwk = keyPair.privateKeyJwk,
                publicKeyJwk = keyPair.publicKeyJwk,
            )
        }
        throw E2eeHistoryWouldBeLostException()
    }

    private suspend fun importOwnedKey(
        manager: E2eeKeyStore,
        privateKeyJwk: String,
        ownerUserId: String,
        token: String,
        generation: Long,
    ) {
        val imported = sessionTokenStore.runIfCurrent(token = token) {
            // Checked inside runIfCurrent so that a session restarted after the backup was
            // decrypted cannot have this key imported into it.
            if (lifecycle.get() != generation) throw CancellationException("Session changed")
            if (!manager.importPrivateKeyJwk(privateKeyJwk)) {
                throw E2eeBackupImportException()
            }
            manager.rememberKeyOwner(ownerUserId)
        }
        // A false result is treated as a session change, not as an import failure.
        if (!imported) throw CancellationException("Session changed")
    }

    private suspend fun decryptBackupOrThrow(
        encryptedPrivateKey: String,
        keySalt: String,
        password: String,
    ): String = try {
        e2eeBackupCrypto.decryptPrivateKeyJwk(
            encryptedKeyPayload = encryptedPrivateKey,
            keySalt = keySalt,
            backupPassword = password,
        )
    } catch (throwable: Throwable) {
        // Cancellation must propagate. Every other failure becomes a single unlock error.
        if (throwable is CancellationException) throw throwable
        throw E2eeBackupUnlockException()
    }

    private suspend fun validateBackupPublicKey(
        privateKeyJwk: String,
        userId: String,
        token: String,
    ) {
        // JWK form of an EC coordinate: unsigned big-endian bytes, base64url without padding.
        fun coordinate(value: BigInteger): String {
            val raw = value.toByteArray()
            // toByteArray is two's complement, so a coordinate with its top bit set gets an extra
            // leading zero byte. Drop it, then left-pad to at least 32 bytes: 33 bytes starting
            // 0x00 become 32, and a 31-byte value gains one zero in front.
            val unsigned = if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
            val padded = ByteArray(maxOf(32, unsigned.size))
            unsigned.copyInto(padded, padded.size - unsigned.size)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(padded)
        }

        // Without a lookup, the decrypted key is accepted without comparison.
        val publicKeyLookup = e2eePublicKeyLookup ?: return
        val publicKey = publicKeyLookup(userId, token)
            ?: throw E2eeHistoryWouldBeLostException()
        val privateJson = JSONObject(privateKeyJwk)
        // Only x and y are compared. A mismatch means the backup key is not the one the lookup
        // returns for this user.
        val matches = privateJson.getString("x") == coordinate(publicKey.w.affineX) &&
            privateJson.getString("y") == coordinate(publicKey.w.affineY)
        if (!matches) throw E2eeHistoryWouldBeLostException()
    }

    companion object
}
