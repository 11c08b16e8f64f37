package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10, job 6: this device's session ended from another device signs the app out. */
@RunWith(RobolectricTestRunner::class)
class SessionEndedElsewhereJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionEndedFromAnotherDeviceSignsThisOneOut() {
        val username = compose.signUp()
        val other = restCall("POST", "/auth/login", JSONObject().put("username", username).put("password", "correct horse 42")).getString("token")
        val sessions = restCall("GET", "/users/me/sessions", token = other).getJSONArray("items")
        val mine = (0 until sessions.length()).map { sessions.getJSONObject(it) }.single { !it.getBoolean("current") }
        restCall("DELETE", "/users/me/sessions/${mine.getString("id")}", token = other)

        compose.waitForText("Сессия истекла. Войдите снова, чтобы продолжить.", 20_000)
        compose.waitForText(compose.text(R.string.auth_tab_login))
        assertEquals(null, runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() })
    }
}
