package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyPairJwks
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.HttpE2eeRepository
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.StubMediaUploadDataSource
import app.elsalor.messenger.data.chat.repository.HttpChatRepository
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/** Test support for chat jobs: the second user, who registers and acts through the app's data layer. */
internal val testApi = "$testServer/api"

internal class ThreadPeer(val username: String, val id: String, val token: String, private val keys: KeyPair) {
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
    val remote = HttpChatRemoteDataSource(testApi, token)

    fun repository(peerId: String) = HttpChatRepository(
        remote = remote,
        uploader = StubMediaUploadDataSource(),
        e2eeKeyManager = keyStore,
        e2eeRepository = HttpE2eeRepository(testApi, token),
        peerId = peerId,
        ownerUserId = id,
    )

    fun socket(): RealtimeClient = RealtimeClient(testServer.replace("http", "ws") + "/socket.io", token, id).also {
        runBlocking { withTimeout(15_000) { it.connectionState.first { state -> state == ConnectionState.Connected } } }
    }

    /** The id of the user with this exact username, by the server's user search. */
    fun findUserId(name: String): String {
        val body = request("GET", "/users/search?q=" + URLEncoder.encode(name, "UTF-8"), token = token)
        val users = JSONArray(body)
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == name }.getString("id")
    }

    /** The raw history as the server stores it (what travels on the wire). */
    fun rawMessages(chatId: String): List<JSONObject> {
        val json = JSONObject(request("GET", "/chats/$chatId/messages?limit=200", token = token))
        val messages = json.getJSONArray("messages")
        return (0 until messages.length()).map { messages.getJSONObject(it) }
    }

    companion object {
        /** Registers a new user and uploads its public key, as the app does on sign-up. */
        fun register(): ThreadPeer {
            val username = uniqueUsername("p")
            val body = JSONObject().put("username", username).put("password", "correct horse 42").put("displayName", username)
            val token = JSONObject(request("POST", "/auth/register", body)).getString("token")
            val userId = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val point = (keys.public as ECPublicKey).w
            fun coordinate(value: BigInteger) = Base64.encodeToString(
                value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it },
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            val jwk = JSONObject().put("kty", "EC").put("crv", "P-256").put("x", coordinate(point.affineX)).put("y", coordinate(point.affineY))
            runBlocking { HttpE2eeRepository(testApi, token).uploadPublicKey(jwk.toString()) }
            return ThreadPeer(username, userId, token, keys)
        }

        private fun request(method: String, path: String, body: JSONObject? = null, token: String? = null): String {
            val connection = URL(testApi + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            return connection.inputStream.bufferedReader().readText()
        }
    }
}

/**
 * Signs up through the UI. Until the sign-up flow reaches the setup step (job 10), a new account may land on the
 * cloud password unlock step; the backup sign-up made is then opened with the account password.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.signUpForChats(password: String = "correct horse 42"): String {
    val username = uniqueUsername()
    waitForText(text(R.string.auth_tab_sign_up))
    onNodeWithText(text(R.string.auth_tab_sign_up)).performClick()
    typeInto(text(R.string.auth_field_username), username)
    typeInto(text(R.string.auth_field_display_name), username.replaceFirstChar { it.uppercase() })
    typeInto(text(R.string.auth_field_email), "$username@example.com")
    typeInto(text(R.string.auth_field_password), password)
    onNodeWithText(text(R.string.auth_action_create_account)).performClick()
    val save = text(R.string.cloud_password_save)
    val restore = text(R.string.cloud_password_restore)
    val chats = text(R.string.nav_chats)
    waitUntil(20_000) { listOf(save, restore, chats).any { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    when {
        onAllNodesWithText(save).fetchSemanticsNodes().isNotEmpty() -> setCloudPassword("cloud pass 42")
        onAllNodesWithText(restore).fetchSemanticsNodes().isNotEmpty() -> {
            onNode(hasSetTextAction() and hasText(text(R.string.cloud_password_label))).performTextInput(password)
            onNodeWithText(restore).performClick()
            waitForText(chats, 20_000)
        }
    }
    return username
}
