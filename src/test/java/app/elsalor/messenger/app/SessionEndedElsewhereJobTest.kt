/*
 * Checks two ways a signed-in device gets signed out from outside the UI: its session is revoked
 * from a second session of the same account, or the account is deleted through the account data
 * source. Each case ends on the sign-in screen, with the stored token, and in the second case the
 * E2EE private key, gone from the device.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.elsalor.messenger.core.common.model.DeletionCredential
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * This device's session ended from another device signs the app out; a deleted account is
 * cleaned from the device and signed out.
 */
@RunWith(RobolectricTestRunner::class)
class SessionEndedElsewhereJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionEndedElsewhereOrAccountDeletedSignsThisDeviceOut() {
        val username = compose.signUp()
        // Signs in the same account again over REST, using the password the test expects signUp to
        // have set, to get a second session.
        val other = restCall("POST", "/auth/login", JSONObject().put("username", username).put("password", "correct horse 42")).getString("token")
        val sessions = restCall("GET", "/users/me/sessions", token = other).getJSONArray("items")
        // The second session is the current one here, so the single non-current session is the
        // device's; single fails unless exactly one exists.
        val mine = (0 until sessions.length()).map { sessions.getJSONObject(it) }.single { !it.getBoolean("current") }
        restCall("DELETE", "/users/me/sessions/${mine.getString("id")}", token = other)

        // The expiry message is matched as a literal Russian text rather than a resource, with a
        // longer 20-second wait.
        compose.waitForText("Сессия истекла. Войдите снова, чтобы продолжить.", 20_000)
        compose.waitForText(compose.text(R.string.auth_tab_login))
        assertNull(runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() })

        // The account deleted through the app's account data source: its key and session leave this device.
        compose.signUp()
        // A fresh sign-up must hold both a token and a private key before the deletion, so that
        // their removal afterwards means something.
        val token = runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() }!!
        assertNotNull(E2eeKeyManager(compose.activity).getPrivateKey())
        // The deletion runs straight against the server with the device's token, outside the UI,
        // so the app learns of it only from the server.
        runBlocking { HttpAccountRemoteDataSource(serverApi, token).deleteAccount(DeletionCredential.Password("correct horse 42"), emptyMap()) }
        compose.waitForText(compose.text(R.string.shell_account_deleted))
        compose.waitForText(compose.text(R.string.auth_tab_login))
        assertNull(E2eeKeyManager(compose.activity).getPrivateKey())
        assertNull(runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() })
    }
}
