package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyPairJwks
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.HttpE2eeRepository
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.HttpUserRemoteDataSource
import app.elsalor.messenger.data.chat.remote.StubMediaUploadDataSource
import app.elsalor.messenger.data.chat.repository.HttpChatRepository
import app.elsalor.messenger.data.realtime.RealtimeClient
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

/** Test support for the chat-list jobs: the signed-up user reaches the chat list; a second user acts through the data layer. */
internal fun AndroidComposeTestRule<*, MainActivity>.signUpToChats(
    username: String = uniqueUsername(),
    password: String = "correct horse 42",
): String {
    signUp(username, password)
    return username
}

/** A second account on the replacement server, acting through the app's data layer with its own key pair. */
internal class ChatPeer(val username: String = uniqueUsername("p")) {
    val server = (System.getProperty("elsalor.server") ?: System.getenv("ELSALOR_SERVER") ?: "http://127.0.0.1:8787").trimEnd('/')
    val api = "$server/api"
    val displayName = username.replaceFirstChar { it.uppercase() }
    private val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val token: String
    val id: String
    val remote: HttpChatRemoteDataSource
    private var socket: RealtimeClient? = null

    init {
        val pub = keys.public as ECPublicKey
        fun coord(n: BigInteger) = Base64.encodeToString(n.toByteArray().takeLast(32).toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val jwk = JSONObject().put("kty", "EC").put("crv", "P-256").put("x", coord(pub.w.affineX)).put("y", coord(pub.w.affineY))
        val body = JSONObject().put("username", username).put("displayName", displayName).put("password", "correct horse 42").put("publicKey", jwk)
        token = post("/auth/register", body, null).getString("token")
        id = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
        remote = HttpChatRemoteDataSource(api, token)
    }

    /** A POST the app's data layer has no call for (e.g. a group created public at once). */
    fun post(path: String, body: JSONObject, bearer: String? = token): JSONObject {
        val connection = URL("$api$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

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

    /** The repository for one chat; a direct chat with [peerId] is encrypted for that peer. */
    fun repository(peerId: String? = null) = HttpChatRepository(
        remote = remote,
        uploader = StubMediaUploadDataSource(),
        e2eeKeyManager = keyStore,
        e2eeRepository = HttpE2eeRepository(api, token),
        peerId = peerId,
        ownerUserId = id,
    )

    suspend fun userId(username: String) =
        HttpUserRemoteDataSource(api, token).searchUsers(username).first { it.username == username }.id

    suspend fun send(chatId: String, text: String, peerId: String? = null) =
        repository(peerId).sendMessage(chatId, text, UUID.randomUUID().toString())

    /** Goes online: a realtime connection, as the app opens one. */
    fun connect() {
        socket = RealtimeClient(server.replace("http", "ws") + "/socket.io", token, id)
    }

    fun release() {
        socket?.release()
    }
}
