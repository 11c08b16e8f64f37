package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Test support: a second user acting through the replacement server's REST API, and signing in through the UI. */
internal val testServer = (System.getProperty("elsalor.server") ?: "http://127.0.0.1:8787").trimEnd('/')

internal val serverApi = "$testServer/api"

internal class ServerUser(val id: String, val username: String, val token: String) {
    val displayName get() = username.replaceFirstChar { it.uppercase() }

    /** This user's realtime connection, as the app opens one. */
    val socket: RealtimeClient by lazy { RealtimeClient(testServer.replace("http", "ws") + "/socket.io", token, id) }

    fun connected(): ServerUser = apply {
        runBlocking { withTimeout(15_000) { socket.connectionState.first { it == ConnectionState.Connected } } }
    }

    /** Calls the server as this user; returns the JSON body (an array is wrapped under "items"). */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject = restCall(method, path, body, token)
}

internal fun restCall(method: String, path: String, body: JSONObject? = null, token: String? = null, agent: String? = null): JSONObject {
    val connection = URL(serverApi + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    agent?.let { connection.setRequestProperty("User-Agent", it) }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val code = connection.responseCode
    val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    check(code < 400) { "$method $path: $code $text" }
    return when {
        text.isBlank() -> JSONObject()
        text.trimStart().startsWith("[") -> JSONObject().put("items", org.json.JSONArray(text))
        else -> JSONObject(text)
    }
}

/** Registers an account on the server without E2EE keys (so its first sign-in sets the cloud password up). */
internal fun registerUser(
    username: String = uniqueUsername(),
    password: String = "correct horse 42",
    displayName: String = username.replaceFirstChar { it.uppercase() },
): ServerUser = serverUser(username, restCall("POST", "/auth/register", JSONObject().put("username", username).put("password", password)
    .put("displayName", displayName)).getString("token"))

/** Signs [username] in from another device; returns that session's user. */
internal fun signInElsewhere(username: String, password: String = "correct horse 42", agent: String = "Other device"): ServerUser =
    serverUser(username, restCall("POST", "/auth/login", JSONObject().put("username", username).put("password", password), agent = agent).getString("token"))

private fun serverUser(username: String, token: String) =
    ServerUser(JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId"), username, token)

/** Logs an existing account in on the sign-in screen and sets its cloud password up; waits for the chat list. */
internal fun AndroidComposeTestRule<*, MainActivity>.logIn(user: ServerUser, password: String = "correct horse 42") {
    waitForText(text(R.string.auth_tab_login))
    typeInto(text(R.string.auth_field_username), user.username)
    typeInto(text(R.string.auth_field_password), password)
    onAllNodesWithText(text(R.string.auth_action_login)).onLast().performClick() // the tab reads the same
    setCloudPassword("cloud pass 42")
}

/** Uploads [bytes] as a multipart file the way the app does; returns the server's media URL. */
internal fun ServerUser.upload(fileName: String, mimeType: String, bytes: ByteArray): String {
    val boundary = "b" + System.nanoTime()
    val connection = URL("$serverApi/upload").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    connection.outputStream.use {
        it.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())
        it.write(bytes)
        it.write("\r\n--$boundary--\r\n".toByteArray())
    }
    return JSONObject(connection.inputStream.bufferedReader().readText()).getString("mediaUrl")
}

/**
 * Android's HttpURLConnection (OkHttp inside) sends PATCH, which the app's data sources use; the JVM's one that
 * Robolectric runs on refuses it. Adds PATCH to the JVM's list of methods, as on a device.
 */
internal fun allowPatchRequests() {
    val methods = HttpURLConnection::class.java.getDeclaredField("methods")
    val unsafeClass = Class.forName("sun.misc.Unsafe")
    val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val base = unsafeClass.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, methods)
    val offset = unsafeClass.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, methods) as Long
    @Suppress("UNCHECKED_CAST")
    val current = unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
    if ("PATCH" !in current) {
        unsafeClass.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java).invoke(unsafe, base, offset, current + "PATCH")
    }
}

/**
 * A local relay to the replacement server that answers 503 while [up] is false (the server "down"), or to a
 * request that [passes] refuses. From its start until [stop] the app is pointed at it (`elsalor.server`).
 */
internal class ServerRelay(private val passes: (HttpExchange) -> Boolean = { true }) {
    @Volatile var up = true
    // Read before `elsalor.server` points at this relay.
    private val upstream = testServer
    private val original = System.getProperty("elsalor.server")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (!up || !passes(exchange)) {
                exchange.sendResponseHeaders(503, -1)
                exchange.close()
                return@createContext
            }
            val connection = URL(upstream + exchange.requestURI).openConnection() as HttpURLConnection
            connection.requestMethod = exchange.requestMethod
            exchange.requestHeaders.forEach { (name, values) ->
                if (name.lowercase() in setOf("authorization", "content-type")) connection.setRequestProperty(name, values.first())
            }
            val body = exchange.requestBody.readBytes()
            if (body.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val bytes = (if (code >= 400) connection.errorStream else connection.inputStream)?.readBytes() ?: ByteArray(0)
            exchange.responseHeaders.add("Content-Type", connection.contentType ?: "application/json")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Socket.IO's long polls pass through too, so each request gets its own thread.
        executor = Executors.newCachedThreadPool()
        start()
    }

    init {
        System.setProperty("elsalor.server", "http://127.0.0.1:${server.address.port}")
    }

    fun stop() {
        server.stop(0)
        if (original == null) System.clearProperty("elsalor.server") else System.setProperty("elsalor.server", original)
    }
}
