/*
 * Runs AuthRepository against an in-memory token store, an in-memory server and a real
 * E2eeKeyManager backed by Robolectric's shared preferences and the software keystore. The
 * repository's two lambdas collect uploaded public keys and answer key lookups: user u1 gets
 * serverKey, which a test sets, and every other user gets the fixed PEER key. Tests cover reading
 * the user id from a token, setting up a password-protected key backup and recovering it after the
 * local keys are wiped, and restoring a session whose direct-chat previews are decrypted. The
 * in-memory server's bootstrap copies whatever backup was last saved into the session's E2EE
 * state, so a backup saved in one call is seen by later restore and recovery calls.
 */
package app.elsalor.messenger.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionChatMember
import app.elsalor.messenger.data.auth.model.SessionE2eeState
import app.elsalor.messenger.data.auth.model.SessionLastMessage
import app.elsalor.messenger.data.auth.model.SessionRealtimeConfig
import app.elsalor.messenger.data.auth.model.SessionUser
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.AuthTokenPayload
import app.elsalor.messenger.data.auth.remote.BootstrapPayload
import app.elsalor.messenger.data.auth.remote.E2eeBackupPayload
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.data.auth.repository.RemoteE2eeBackupResult
import app.elsalor.messenger.data.auth.repository.RestoreSessionResult
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The stored token t1 is the token the tests pass to the backup calls.
     */
    private val store = MemoryTokenStore("t1")
    private val remote = FakeAuthRemote()
    /**
     * Null until a test sets it, so a lookup for u1 returns null before that.
     */
    private var serverKey: ECPublicKey? = null
    private val keyManager by lazy { E2eeKeyManager(context) }

    @Before
    fun installKeystore() = SoftwareAndroidKeyStore.install()

    /**
     * By default uploaded keys go to a list nobody reads.
     */
    private fun repository(uploaded: MutableList<String> = mutableListOf()) = AuthRepository(
        remote = remote,
        sessionTokenStore = store,
        keyManager = keyManager,
        uploadPublicKey = { publicKey, _ -> uploaded += publicKey },
        lookupPublicKey = { userId, _ -> if (userId == "u1") serverKey else PEER.public as ECPublicKey },
    )

    @Test
    fun tokenPayloadCarriesTheUserId() {
        // The claims are base64url without padding, as in the middle segment of a JWT.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"userId":"u1"}""".toByteArray())
        // The user id is read from the middle of the three dot-separated segments; the signature
        // segment is not a real one.
        assertEquals("u1", AuthTokenPayload("eyJhbGciOiJIUzI1NiJ9.$claims.sig").userId)
        // A token without the three segments yields no user id.
        assertNull(AuthTokenPayload("opaque-token").userId)
    }

    @Test
    fun cloudPasswordBackupIsSetUpAndRecoveredOnANewDevice() = runBlocking {
        val uploaded = mutableListOf<String>()
        // Setting up the backup both saves the encrypted key to the server and uploads the public
        // key.
        assertEquals(RemoteE2eeBackupResult.Installed, repository(uploaded).setupE2eeKeyBackup("t1", "cloud secret"))
        val published = keyManager.getPublicKey()!!
        // The key handed to uploadPublicKey is the same JWK the server stored with the backup.
        assertEquals(listOf(remote.savedPublicKey), uploaded)
        // From here a lookup for u1 returns the published key.
        serverKey = published

        // A new device: the local key is gone, only the server's backup is left.
        context.getSharedPreferences("elsalor_e2ee_keys", Context.MODE_PRIVATE).edit().clear().commit()
        val repository = repository()
        // A wrong password is reported as WrongPassword rather than failing the call.
        assertEquals(RemoteE2eeBackupResult.WrongPassword, repository.recoverE2eeKeyBackup("t1", "wrong"))
        assertEquals(RemoteE2eeBackupResult.Recovered, repository.recoverE2eeKeyBackup("t1", "cloud secret"))
        // The recovered key pair has the same public key as the one published at setup.
        assertTrue(keyManager.getPublicKey()!!.encoded.contentEquals(published.encoded))
        assertTrue(repository.hasLocalE2eePrivateKeyForUser("u1", "t1"))
    }

    @Test
    fun restoredSessionShowsDecryptedDirectChatPreviews() = runBlocking {
        // A fresh key pair is made and its private key imported, then tied to user u1.
        keyManager.importPrivateKeyJwk(keyManager.createKeyPairJwks()!!.privateKeyJwk)
        keyManager.rememberKeyOwner("u1")
        val own = keyManager.getPublicKey()!!
        // ECDH is symmetric, so a message sealed with PEER's private key and the own public key
        // can be opened with the own private key and PEER's public key, which the lookup returns
        // for peer.
        val current = E2eeCrypto.encrypt("hello", E2eeCrypto.deriveSharedKey(PEER.private, own))
        // This preview is sealed with the legacy key derivation, so restore must also try that
        // one.
        val legacy = E2eeCrypto.encrypt("older", E2eeCrypto.deriveLegacySharedKey(PEER.private, own))
        // c1 comes from the peer with the current key, c2 was sent by u1 with the legacy key, c3
        // is a group chat.
        remote.chats = listOf(
            chat("c1", message(current.ciphertext, current.iv, sender = "peer")),
            chat("c2", message(legacy.ciphertext, legacy.iv, sender = "u1")),
            chat("c3", message(current.ciphertext, current.iv, sender = "peer"), group = true),
        )

        val session = (repository().restoreSession() as RestoreSessionResult.Success).session
        val texts = session.chats.map { it.lastMessage!!.text to it.lastMessage!!.iv }
        // Both direct previews are decrypted and lose their IV whoever sent them; the group
        // preview keeps its ciphertext and IV unchanged.
        assertEquals(listOf("hello" to null, "older" to null, current.ciphertext to current.iv), texts)
    }

    private fun message(text: String, iv: String, sender: String) =
        SessionLastMessage(text = text, iv = iv, timeIso = "2025-01-01T00:00:00.000Z", senderId = sender, mediaUrl = null, mediaType = null)

    /**
     * Every chat gets the same single member, peer, whether direct or group.
     */
    private fun chat(id: String, last: SessionLastMessage, group: Boolean = false) = SessionChat(
        id = id, name = id, avatar = "", isGroup = group, isChannel = false,
        chatType = if (group) "group" else "direct",
        otherMembers = listOf(SessionChatMember("peer", "peer", "Peer", "", null)),
        lastMessage = last, unreadCount = 0, createdAtIso = "2025-01-01T00:00:00.000Z",
        lastSeenAtIso = null, username = null, isPinned = false, notificationsEnabled = true,
    )

    /**
     * Keeps the token in a field; clearToken sets it to null.
     */
    private class MemoryTokenStore(var token: String?) : SessionTokenStore {
        override suspend fun readToken() = token
        override suspend fun writeToken(token: String) { this.token = token }
        override suspend fun clearToken() { token = null }
    }

    /** The server side of bootstrap and the key backup, kept in memory. */
    private class FakeAuthRemote : AuthRemoteDataSource {
        var chats = emptyList<SessionChat>()
        /**
         * The server starts with no backup and no keys.
         */
        var backup = E2eeBackupPayload(null, null, hasKeyBackup = false, keyBackupType = "cloud_password", hasKeys = false)
        var savedPublicKey: String? = null
        private val user = SessionUser("u1", "ann", "Ann", "", "", "", null, null, true, false, "local", "account_password", false, false)

        /**
         * Bootstrap returns the current chats and copies the current backup fields into the E2EE
         * state.
         */
        override suspend fun bootstrap(token: String) = BootstrapPayload(
            "1", "2025-01-01T00:00:00.000Z", user, chats,
            SessionE2eeState(backup.encryptedPrivateKey, backup.keySalt, backup.hasKeyBackup, backup.keyBackupType, backup.hasKeys),
            SessionRealtimeConfig("bearer_preferred", "register", "call:pending:get"),
        )
        override suspend fun getE2eeBackup(token: String) = backup
        /**
         * Saving replaces the backup, marks both backup and keys present, and records the public
         * key JWK.
         */
        override suspend fun saveE2eeBackup(encryptedPrivateKey: String, keySalt: String, publicKeyJwk: String?): Result<Unit> {
            backup = E2eeBackupPayload(encryptedPrivateKey, keySalt, hasKeyBackup = true, keyBackupType = "cloud_password", hasKeys = true)
            savedPublicKey = publicKeyJwk
            return Result.success(Unit)
        }
        override suspend fun login(username: String, password: String) = unused()
        override suspend fun loginWithGoogle(idToken: String, username: String?) = unused()
        override suspend fun register(
            username: String, displayName: String, password: String, email: String?,
            publicKeyJwk: String?, encryptedPrivateKey: String?, keySalt: String?,
        ) = unused()
        override suspend fun updateProfile(displayName: String?, bio: String?, email: String?, phone: String?, avatarUrl: String?) = unused()
        override suspend fun setAccountPassword(newPassword: String) = unused()
        override suspend fun changePassword(currentPassword: String, newPassword: String, encryptedPrivateKey: String?, keySalt: String?) = unused()
        override suspend fun updateQuickReactionEmoji(emoji: String?) = unused()
        /**
         * Returning Nothing lets one throwing helper stand in for every unused method, so any call
         * to them fails the test.
         */
        private fun unused(): Nothing = throw UnsupportedOperationException()
    }

    private companion object {
        /**
         * Generated once when the class loads, a P-256 pair that all tests share.
         */
        val PEER = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }
}
