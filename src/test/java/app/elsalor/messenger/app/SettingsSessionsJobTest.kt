/*
 * Checks the sessions screen against two extra sign-ins made under distinct agent names. The test
 * ends one session through its end-session icon and the logout confirmation, then waits until
 * Laptop Two disappears while Tablet One stays. It then revokes all other sessions and waits until
 * only the current session is left.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSessionsJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionsListEndOneThenAllOthers() {
        val username = compose.signUp(password = "correct horse 42")
        signInElsewhere(username, agent = "Tablet One")
        signInElsewhere(username, agent = "Laptop Two")
        compose.openSettings(R.string.management_sessions)
        compose.waitForText("Laptop Two")
        compose.waitForText("Tablet One")

        // Index 0 has to be Laptop Two's row, the later sign-in, since that is the session the
        // following wait expects to disappear.
        compose.onAllNodesWithContentDescription(compose.text(R.string.management_end_session))[0].performClick()
        // Ending a session asks for confirmation, and the logout button in that prompt confirms
        // it.
        compose.waitForText(compose.text(R.string.management_logout))
        compose.onNodeWithText(compose.text(R.string.management_logout)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Laptop Two").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Tablet One")

        // The revoke-others action is confirmed the same way, with the logout button.
        compose.onNodeWithText(compose.text(R.string.management_revoke_others)).performClick()
        compose.waitForText(compose.text(R.string.management_logout))
        compose.onNodeWithText(compose.text(R.string.management_logout)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Tablet One").fetchSemanticsNodes().isEmpty() }
        // The current session's label still shows, since it is not among the revoked ones.
        compose.waitForText(compose.text(R.string.management_current_session))
    }
}
