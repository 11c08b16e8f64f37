package app.elsalor.messenger.app

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Test support for jobs the OS or another app starts: a second account on the replacement server. */
internal val testServer = (System.getProperty("elsalor.server") ?: "http://127.0.0.1:8787").trimEnd('/')

internal class ServerAccount(val id: String, val username: String, val token: String)

/** Registers an account on the replacement server, as a second user would from another device. */
internal fun registerServerAccount(username: String = uniqueUsername("peer")): ServerAccount {
    val connection = URL("$testServer/api/auth/register").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.outputStream.use { it.write(JSONObject().put("username", username).put("password", "correct horse 42").toString().toByteArray()) }
    val token = JSONObject(connection.inputStream.bufferedReader().readText()).getString("token")
    val userId = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
    return ServerAccount(userId, username, token)
}
