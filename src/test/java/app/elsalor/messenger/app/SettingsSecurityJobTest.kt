package app.elsalor.messenger.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSecurityJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun fill(unlock: String?, password: String) {
        unlock?.let { compose.onNodeWithTag("security-unlock").performTextReplacement(it) }
        compose.onNodeWithTag("security-password").performTextReplacement(password)
        compose.onNodeWithTag("security-confirm").performTextReplacement(password)
        compose.onNodeWithTag("security-submit").performClick()
    }

    @Test
    fun passwordChangeAndCloudBackupPassword() {
        compose.signUp(password = "correct horse 42")
        compose.openSettings(R.string.settings_section_security)
        compose.waitForText(compose.text(R.string.security_change_password))
        compose.onNodeWithText(compose.text(R.string.security_change_password)).performClick()
        fill("wrong horse 42", "battery staple 7")
        // The server's refusal shows in the form, and the session stays.
        compose.waitForText("Current password is incorrect")
        fill("correct horse 42", "battery staple 7")
        val changed = compose.text(R.string.security_password_changed_toast)
        compose.waitForText(changed)
        // The screen takes the next action once the snackbar has gone.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(changed).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText(compose.text(R.string.security_update_cloud_password)).performClick()
        fill(null, "new cloud pass 9")
        compose.waitForText(compose.text(R.string.security_cloud_password_updated_toast))
    }
}
