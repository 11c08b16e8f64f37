package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.app.config.SERVER_URL_PROPERTY
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Test support for the calls jobs: the other side of a call is a second user acting through the app's data layer. */

internal class Peer(val id: String, val token: String, val username: String) {
    val socket: RealtimeClient by lazy { RealtimeClient(testServer.replace("http", "ws") + "/socket.io", token, id) }

    fun connected(): Peer = apply {
        runBlocking { withTimeout(15_000) { socket.connectionState.first { it == ConnectionState.Connected } } }
    }

    fun api(method: String, path: String, body: JSONObject? = null): JSONObject = serverCall(method, path, token, body)
}

internal fun serverCall(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
    val connection = URL("$testServer/api$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    check(connection.responseCode in 200..299) { "$method $path: HTTP ${connection.responseCode}" }
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

/** Registers an account on the server (or logs into it with [register] false), as the app's data layer would. */
internal fun peer(username: String = uniqueUsername("p"), password: String = "correct horse 42", register: Boolean = true): Peer {
    val body = JSONObject().put("username", username).put("password", password).put("displayName", username.replaceFirstChar { it.uppercase() })
    val token = serverCall("POST", if (register) "/auth/register" else "/auth/login", null, body).getString("token")
    val userId = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
    return Peer(userId, token, username)
}

/** Logs an existing account in through the sign-in screen, sets up its cloud password and waits for the chat list. */
internal fun AndroidComposeTestRule<*, MainActivity>.logInToChats(username: String, password: String = "correct horse 42") {
    waitForText(text(R.string.auth_tab_login))
    typeInto(text(R.string.auth_field_username), username)
    typeInto(text(R.string.auth_field_password), password)
    onAllNodes(hasText(text(R.string.auth_action_login)) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    setCloudPassword("cloud pass 42")
}

internal fun AndroidComposeTestRule<*, MainActivity>.openTab(label: Int) {
    onNodeWithContentDescription(text(label)).performClick()
}
