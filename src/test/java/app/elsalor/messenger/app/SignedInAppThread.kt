package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyPairJwks
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.HttpE2eeRepository
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.StubMediaUploadDataSource
import app.elsalor.messenger.data.chat.repository.HttpChatRepository
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Test support for chat tests: the second user, who registers and acts through the app's data layer with its own key pair. */
internal class ThreadPeer(val username: String, val id: String, val token: String, private val keys: KeyPair) {
    val displayName get() = username // as registered

    private val keyStore = object : E2eeKeyStore {
        override fun isAvailable() = true
        override fun hasKeyPair() = true
        override fun isKeyOwnedBy(userId: String) = userId == id
        override fun ensureKeyPair() = keys.public as ECPublicKey
        override fun createKeyPairJwks(): E2eeKeyPairJwks? = null
        override fun importPrivateKeyJwk(privateKeyJwk: String) = false
        override fun exportPrivateKeyJwk(): String? = null
        override fun getPrivateKey() = keys.private as ECPrivateKey
        override fun getPublicKey() = keys.public as ECPublicKey
        override fun exportPublicKeyJwk(): String? = null
    }
    val remote = HttpChatRemoteDataSource(serverApi, token)

    /** The repository for one chat; a direct chat with [peerId] is encrypted for that peer. */
    fun repository(peerId: String? = null) = HttpChatRepository(
        remote = remote,
        uploader = StubMediaUploadDataSource(),
        e2eeKeyManager = keyStore,
        e2eeRepository = HttpE2eeRepository(serverApi, token),
        peerId = peerId,
        ownerUserId = id,
    )

    suspend fun send(chatId: String, text: String, peerId: String? = null) =
        repository(peerId).sendMessage(chatId, text, UUID.randomUUID().toString())

    fun socket(): RealtimeClient = RealtimeClient(testServer.replace("http", "ws") + "/socket.io", token, id).also {
        runBlocking { withTimeout(15_000) { it.connectionState.first { state -> state == ConnectionState.Connected } } }
    }

    /** The id of the user with this exact username, by the server's user search. */
    fun findUserId(name: String): String {
        val users = restCall("GET", "/users/search?q=" + URLEncoder.encode(name, "UTF-8"), token = token).getJSONArray("items")
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == name }.getString("id")
    }

    /** The raw history as the server stores it (what travels on the wire). */
    fun rawMessages(chatId: String): List<JSONObject> {
        val messages = restCall("GET", "/chats/$chatId/messages?limit=200", token = token).getJSONArray("messages")
        return (0 until messages.length()).map { messages.getJSONObject(it) }
    }

    companion object {
        /** Registers a new user and uploads its public key, as the app does on sign-up. */
        fun register(username: String = uniqueUsername("p")): ThreadPeer {
            val token = registerUser(username, displayName = username).token
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val point = (keys.public as ECPublicKey).w
            fun coordinate(value: BigInteger) = Base64.encodeToString(
                value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it },
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            val jwk = JSONObject().put("kty", "EC").put("crv", "P-256").put("x", coordinate(point.affineX)).put("y", coordinate(point.affineY))
            runBlocking { HttpE2eeRepository(serverApi, token).uploadPublicKey(jwk.toString()) }
            return ThreadPeer(username, JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId"), token, keys)
        }
    }
}

/** Signs [me] in and opens a direct chat that a second user started with a first message. */
internal fun AndroidComposeTestRule<*, MainActivity>.openChatWithPeer(me: ServerUser): Pair<ThreadPeer, String> {
    logIn(me)
    val peer = ThreadPeer.register()
    val chatId = runBlocking { peer.remote.createDirectChatWithUser(me.id) }
    runBlocking { peer.repository(me.id).sendMessage(chatId, "hi there", UUID.randomUUID().toString()) }
    waitForText(peer.username)
    onNodeWithText(peer.username).performClick()
    waitForText("hi there")
    return peer to chatId
}
