package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener

/** Test support for the settings jobs: opens the settings tab, then the row titled [rowTitle] (scrolled into view). */
internal fun AndroidComposeTestRule<*, MainActivity>.openSettings(rowTitle: Int? = null) {
    // Only the selected tab shows its label; the others carry it as their content description.
    onNode((hasText(text(R.string.nav_settings)) or hasContentDescription(text(R.string.nav_settings))) and hasClickAction()).performClick()
    if (rowTitle == null) return
    waitUntil(15_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasScrollAction()).performScrollToNode(hasText(text(rowTitle)))
    onNodeWithText(text(rowTitle)).performClick()
}

private val server = (System.getProperty("elsalor.server") ?: "http://127.0.0.1:8787").trimEnd('/')

/** One JSON call to the replacement server's API, as another device or user would make it. */
internal fun settingsServerCall(method: String, path: String, body: JSONObject? = null, token: String? = null, agent: String? = null): Any {
    val connection = URL("$server/api$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    agent?.let { connection.setRequestProperty("User-Agent", it) }
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    check(connection.responseCode in 200..299) { "$method $path: ${connection.responseCode}" }
    return JSONTokener(connection.inputStream.bufferedReader().readText()).nextValue()
}

/** Signs [username] in from another device; returns that session's token. */
internal fun signInElsewhere(username: String, password: String = "correct horse 42", agent: String = "Other device"): String =
    settingsServerCall("POST", "/auth/login", JSONObject().put("username", username).put("password", password), agent = agent).let { it as JSONObject }.getString("token")
