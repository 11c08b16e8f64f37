/*
 * Checks unblocking from the blocked-users list in the privacy settings. A second handle for the
 * signed-up account blocks a freshly registered user through the API, so only the unblock path
 * runs on screen. Success is judged on the server by polling the account's blocked list until it
 * is empty.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPrivacyJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun blockedUserIsUnblockedFromPrivacy() {
        val username = compose.signUp(password = "correct horse 42")
        val other = signInElsewhere(username)
        val pestName = uniqueUsername("p")
        val pest = registerUser(pestName)
        other.call("POST", "/users/${pest.id}/block", JSONObject())

        compose.openSettings(R.string.account_privacy)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(compose.text(R.string.account_blocked)))
        compose.onNodeWithText(compose.text(R.string.account_blocked)).performClick()
        compose.waitForText(pest.displayName)
        // The first tap hits the row's unblock icon, found by a content description that contains
        // the unblock label.
        compose.onNodeWithContentDescription(compose.text(R.string.account_unblock), substring = true).performClick()
        // The second tap confirms, using the clickable node whose text is the unblock label.
        compose.onNode(hasText(compose.text(R.string.account_unblock)) and hasClickAction()).performClick()
        // The server is polled for up to 15 seconds because the confirm tap returns before the
        // request is known to have finished.
        compose.waitUntil(15_000) { other.call("GET", "/users/me/blocked").getJSONArray("items").length() == 0 }
    }
}
