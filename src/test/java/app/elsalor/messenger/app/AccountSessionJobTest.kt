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
}
