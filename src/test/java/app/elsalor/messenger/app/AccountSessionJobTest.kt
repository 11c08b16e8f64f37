/*
 * Drives MainActivity under Robolectric through sign-up, log-in on a fresh install and Google
 * sign-in, and checks the device's E2EE key after each. Each step finds its node by a string
 * resource or a message text and waits for that text before acting. The Google test has no
 * credential provider, so it builds an ID token itself and signs in through the auth repository
 * directly. It then asks SessionViewModel to restore the stored session, which puts the UI back in
 * the app's flow.
 */
package app.elsalor.messenger.app

import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.repository.AuthActionResult
import app.elsalor.messenger.data.auth.repository.createAuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowServiceManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account and session tests, through MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AccountSessionJobTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the keystore is
     * installed before the rule below is built.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpReachesTheChatListWithTheKeyOnThisDevice() {
        // An empty form is refused by the form itself.
        compose.waitForText(compose.text(R.string.auth_tab_sign_up))
        // Switches to the sign-up tab first; the form starts on another tab.
        compose.onNodeWithText(compose.text(R.string.auth_tab_sign_up)).performClick()
        // Submitting with every field empty must stop at the form's own validation message, before
        // any request is sent.
        compose.onNodeWithText(compose.text(R.string.auth_action_create_account)).performClick()
        compose.waitForText("Введите имя пользователя.")

        compose.signUp()
        // A fresh E2eeKeyManager on the same activity reads the stored key, so a non-null key
        // means sign-up created it on this device.
        assertNotNull(E2eeKeyManager(compose.activity).getPrivateKey())
    }

    @Test
    fun logInOnAFreshInstallRecoversTheKeyBackup() {
        val username = uniqueUsername()
        // The account is made outside this app install, so the device holds no key and log-in must
        // go through backup recovery.
        compose.registerElsewhere(username, "login pass 42")

        // A wrong password shows the server's own error text.
        compose.logIn(username, "wrong pass 42")
        compose.waitForText("Invalid username or password")

        compose.logIn(username, "login pass 42")
        // After a correct password the app asks for the cloud password, because there is no local
        // key to use.
        compose.waitForText(compose.text(R.string.cloud_password_title))
        compose.typeInto(compose.text(R.string.cloud_password_label), "not the password")
        compose.onNodeWithText(compose.text(R.string.cloud_password_restore)).performClick()
        compose.waitForText("Неверный облачный пароль.")
        // Replaces rather than appends, because the field still holds the wrong password from the
        // failed attempt.
        compose.replaceIn(compose.text(R.string.cloud_password_label), "login pass 42")
        compose.onNodeWithText(compose.text(R.string.cloud_password_restore)).performClick()
        compose.waitForText(compose.text(R.string.nav_chats))
        assertNotNull(E2eeKeyManager(compose.activity).getPrivateKey())
    }

    @Test
    fun googleSignInEndsInTheAppsMessageWithoutAProvider() {
        // Robolectric's stand-in credential service never answers; this machine has no credential provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        compose.waitForText(compose.text(R.string.auth_action_login_google))
        compose.onNodeWithText(compose.text(R.string.auth_action_login_google)).performClick()
        compose.waitForText("Сейчас не удалось войти через Google.")

        // An ID token the app received: the server asks for a username, then signs the new account in.
        val claims = """{"sub":"${uniqueUsername("g")}","email":"g@example.com","name":"Gee"}"""
        // Builds a JWT-shaped string of three dot-joined parts, each URL-safe Base64 with no wrap
        // or padding; for example, the header "{}" encodes to "e30".
        val idToken = listOf("{}", claims, "sig").joinToString(".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val environment = AppEnvironment("test", "app.elsalor.messenger.native", serverApi, serverApi, true, false, false)
        val repository = createAuthRepository(compose.activity, environment)
        runBlocking {
            // The first call passes no username, so the server answers UsernameRequired; the
            // second call supplies one and completes the sign-in.
            assertTrue(repository.loginWithGoogle(idToken) is AuthActionResult.UsernameRequired)
            assertTrue(repository.loginWithGoogle(idToken, uniqueUsername()) is AuthActionResult.Success)
        }
        // The stored session restores into the cloud-password setup step, which makes and backs up a key.
        ViewModelProvider(compose.activity)[SessionViewModel::class.java].retrySessionRestore()
        compose.setCloudPassword("cloud pass 42")
    }
}
