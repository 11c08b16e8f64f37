/*
 * Exercises the security settings in three steps. First, a password change is refused for a wrong
 * current password and then accepted. Second, a login with the new password, with the device's key
 * cleared, must go through the key-backup restore. Third, the cloud backup password is updated.
 * fill types into the tagged form fields and submits, and it fills the current-password field only
 * when unlock is non-null, so the same helper serves both forms.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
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
        // A null unlock skips the current-password field, for the cloud-password form.
        unlock?.let { compose.onNodeWithTag("security-unlock").performTextReplacement(it) }
        compose.onNodeWithTag("security-password").performTextReplacement(password)
        // Both the new-password and confirm fields get the same value, so the pair always matches.
        compose.onNodeWithTag("security-confirm").performTextReplacement(password)
        compose.onNodeWithTag("security-submit").performClick()
    }

    @Test
    fun passwordChangeAndCloudBackupPassword() {
        val username = compose.signUp(password = "correct horse 42")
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

        // A fresh install (signed out, its key gone) logs in with the new password, which opens the key backup.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.openSettings(R.string.settings_logout)
        // Signs in through the API with the new password, and the id that comes back tells the key
        // manager whose stored key to clear on this device.
        E2eeKeyManager(compose.activity).clearForOwner(signInElsewhere(username, "battery staple 7").id)
        compose.logIn(username, "battery staple 7")
        // With the key gone, logging in leads to the cloud-password prompt instead of the chat
        // list.
        compose.waitForText(compose.text(R.string.cloud_password_title))
        compose.typeInto(compose.text(R.string.cloud_password_label), "battery staple 7")
        compose.onNodeWithText(compose.text(R.string.cloud_password_restore)).performClick()
        compose.waitForText(compose.text(R.string.nav_chats))
        compose.openSettings(R.string.settings_section_security)

        compose.onNodeWithText(compose.text(R.string.security_update_cloud_password)).performClick()
        // The cloud form has no current-password step, so unlock is null.
        fill(null, "new cloud pass 9")
        compose.waitForText(compose.text(R.string.security_cloud_password_updated_toast))
    }
}
