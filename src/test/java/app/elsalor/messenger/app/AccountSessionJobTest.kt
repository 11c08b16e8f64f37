package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10's account and session jobs, through MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AccountSessionJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpReachesTheChatListWithTheKeyOnThisDevice() {
        // An empty form is refused by the form itself.
        compose.waitForText(compose.text(R.string.auth_tab_sign_up))
        compose.onNodeWithText(compose.text(R.string.auth_tab_sign_up)).performClick()
        compose.onNodeWithText(compose.text(R.string.auth_action_create_account)).performClick()
        compose.waitForText("Введите имя пользователя.")

        compose.signUp()
        assertNotNull(E2eeKeyManager(compose.activity).getPrivateKey())
    }

    @Test
    fun logInOnAFreshInstallRecoversTheKeyBackup() {
        val username = uniqueUsername()
        compose.registerElsewhere(username, "login pass 42")

        // A wrong password shows the server's own error text.
        compose.logIn(username, "wrong pass 42")
        compose.waitForText("Invalid username or password")

        compose.logIn(username, "login pass 42")
        compose.waitForText(compose.text(R.string.cloud_password_title))
        compose.typeInto(compose.text(R.string.cloud_password_label), "not the password")
        compose.onNodeWithText(compose.text(R.string.cloud_password_restore)).performClick()
        compose.waitForText("Неверный облачный пароль.")
        compose.replaceIn(compose.text(R.string.cloud_password_label), "login pass 42")
        compose.onNodeWithText(compose.text(R.string.cloud_password_restore)).performClick()
        compose.waitForText(compose.text(R.string.nav_chats))
        assertNotNull(E2eeKeyManager(compose.activity).getPrivateKey())
    }
}
