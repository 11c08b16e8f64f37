/*
 * Runs a full end-to-end encrypted exchange against a live server over HTTP and the realtime
 * socket. It registers two fresh accounts, each with a locally generated EC key pair that a stub
 * key store and public-key lookup hand to the chat repository. The sender's repository encrypts
 * and sends, the receiver's socket must get ciphertext with an IV, and the receiver's repository
 * must decrypt the history back to the plain text. The socket has to be connected and already
 * collecting before the send, or the push could be missed.
 */
package app.elsalor.messenger.data.chat

import android.util.Base64
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyPairJwks
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.StubMediaUploadDataSource
import app.elsalor.messenger.data.chat.repository.HttpChatRepository
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Against the replacement server (stubs/server; ELSALOR_SERVER, default http://127.0.0.1:8787): Alice sends
 * an end-to-end encrypted direct message, Bob's socket receives it as ciphertext and his history decrypts it.
 */
@RunWith(RobolectricTestRunner::class)
class DirectMessageJobTest {
    /**
     * Trailing slashes are trimmed so that "$server/api" never holds a double slash.
     */
    private val server = (System.getenv("ELSALOR_SERVER") ?: "http://127.0.0.1:8787").trimEnd('/')
    private val api = "$server/api"

    private class Account(val id: String, val token: String, val keys: KeyPair)

    /**
     * Key store for one account: it always reports a key pair, owns it only for that account's id,
     * and returns the pre-generated keys. The JWK import and export methods return null or false.
     */
    private class KeyStore(private val owner: Account) : E2eeKeyStore {
        override fun isAvailable() = true
        override fun hasKeyPair() = true
        override fun isKeyOwnedBy(userId: String) = userId == owner.id
        override fun ensureKeyPair() = owner.keys.public as ECPublicKey
        override fun createKeyPairJwks(): E2eeKeyPairJwks? = null
        override fun importPrivateKeyJwk(privateKeyJwk: String) = false
        override fun exportPrivateKeyJwk(): String? = null
        override fun getPrivateKey() = owner.keys.private as ECPrivateKey
        override fun getPublicKey() = owner.keys.public as ECPublicKey
        override fun exportPublicKeyJwk(): String? = null
    }

    /**
     * Serves public keys from the registered accounts; an unknown user id yields null.
     */
    private class PublicKeys(private val accounts: List<Account>) : E2eeRepository {
        override suspend fun getPublicKey(userId: String) = accounts.firstOrNull { it.id == userId }?.keys?.public as ECPublicKey?
        override suspend fun uploadPublicKey(publicKeyJwk: String) = error("not used")
    }

    /**
     * Registers a new user, then reads the user id from the returned token rather than from a
     * separate call.
     */
    private suspend fun register(): Account = withContext(Dispatchers.IO) {
        val connection = URL("$api/auth/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // A random 12-hex-digit suffix keeps usernames unique across repeated runs against the
        // same server.
        val username = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        connection.outputStream.use { it.write(JSONObject().put("username", username).put("password", "correct horse 42").toString().toByteArray()) }
        val token = JSONObject(connection.inputStream.bufferedReader().readText()).getString("token")
        // The token's second dot-separated part is a base64url JSON payload, and its "userId"
        // claim becomes the account id.
        val userId = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
        // The key pair is created on the P-256 curve (secp256r1) and never uploaded; PublicKeys
        // serves it directly.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        Account(userId, token, keys)
    }

    /**
     * Media upload is stubbed, because this exchange sends text only.
     */
    private fun repository(me: Account, peer: Account, keys: PublicKeys) = HttpChatRepository(
        remote = HttpChatRemoteDataSource(api, me.token),
        uploader = StubMediaUploadDataSource(),
        e2eeKeyManager = KeyStore(me),
        e2eeRepository = keys,
        peerId = peer.id,
        ownerUserId = me.id,
    )

    @Test
    fun encryptedDirectMessageReachesThePeerAndDecryptsThere() = runBlocking {
        val alice = register()
        val bob = register()
        val keys = PublicKeys(listOf(alice, bob))
        val chatId = HttpChatRemoteDataSource(api, alice.token).createDirectChatWithUser(bob.id)
        // Replacing "http" with "ws" also maps "https" to "wss".
        val bobSocket = RealtimeClient(server.replace("http", "ws") + "/socket.io", bob.token, bob.id)
        try {
            withTimeout(15_000) { bobSocket.connectionState.first { it == ConnectionState.Connected } }
            // UNDISPATCHED runs the collector up to its first suspension right away, so it is
            // subscribed before the send below.
            val arrival = async(start = CoroutineStart.UNDISPATCHED) {
                bobSocket.events.filterIsInstance<RealtimeEvent.MessageNew>().first { it.chatId == chatId }
            }

            // The sender gets back its own plain text, marked as encrypted.
            val sent = repository(alice, bob, keys).sendMessage(chatId, "hello bob", UUID.randomUUID().toString())
            assertEquals("hello bob", sent.text)
            assertTrue(sent.isEncrypted)

            // The pushed message must carry an IV and ciphertext that differs from the plain text.
            val pushed = withTimeout(15_000) { arrival.await() }.message
            assertEquals(alice.id, pushed.senderId)
            assertTrue(pushed.iv != null)
            assertNotEquals("hello bob", pushed.encryptedText)

            // Roles are swapped: the receiver's repository uses its own key and the sender's
            // public key to decrypt the single history entry.
            val read = repository(bob, alice, keys).getMessagePage(chatId, limit = 50).messages.single()
            assertEquals("hello bob", read.text)
            assertFalse(read.isContentUnavailable)
            assertFalse(read.isMine)
        } finally {
            // The socket is released even when an assertion or timeout fails.
            bobSocket.release()
        }
    }
}
