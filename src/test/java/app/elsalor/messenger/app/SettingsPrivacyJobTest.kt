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
import org.json.JSONArray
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
        val pest = settingsServerCall("POST", "/auth/register", JSONObject().put("username", pestName).put("displayName", "Pest $pestName").put("password", "correct horse 42")).let { it as JSONObject }.getString("token")
        val pestId = (settingsServerCall("GET", "/mobile/bootstrap", token = pest) as JSONObject).getJSONObject("user").getString("id")
        settingsServerCall("POST", "/users/$pestId/block", JSONObject(), other)

        compose.openSettings(R.string.account_privacy)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(compose.text(R.string.account_blocked)))
        compose.onNodeWithText(compose.text(R.string.account_blocked)).performClick()
        compose.waitForText("Pest $pestName")
        compose.onNodeWithContentDescription(compose.text(R.string.account_unblock), substring = true).performClick()
        compose.onNode(hasText(compose.text(R.string.account_unblock)) and hasClickAction()).performClick()
        compose.waitUntil(15_000) { (settingsServerCall("GET", "/users/me/blocked", token = other) as JSONArray).length() == 0 }
    }
}
