package app.elsalor.messenger.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class SettingsPrivacyNotificationsJobTest {
    init {
        SoftwareAndroidKeyStore.install()
        allowPatchRequests()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun scrollTo(label: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))

    /** The switch on the settings row titled [label] (rows hold their title and switch side by side). */
    private fun switchOf(label: Int): SemanticsNodeInteraction {
        val title = compose.text(label)
        scrollTo(title)
        // The row title is the last text so named (quiet hours has a section label of the same name above it).
        val row = compose.onAllNodesWithText(title).fetchSemanticsNodes().last().boundsInRoot
        val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().first { it.boundsInRoot.center.y in row.top - 4f..row.bottom + 4f }
        return compose.onNode(isToggleable() and SemanticsMatcher("node ${switch.id}") { it.id == switch.id })
    }

    private fun flip(label: Int, toggled: Boolean) {
        fun state() = runCatching { switchOf(label).fetchSemanticsNode().config }.getOrNull()
        compose.waitUntil(15_000) { state()?.let { it.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState(!toggled) && !it.contains(SemanticsProperties.Disabled) } == true }
        switchOf(label).performClick()
        compose.waitUntil(15_000) { state()?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState(toggled) }
    }

    private fun preferences(token: String) = restCall("GET", "/users/me/preferences", token = token)

    private fun token(username: String) = restCall("POST", "/auth/login", JSONObject().put("username", username).put("password", "correct horse 42")).getString("token")

    @Test
    fun notificationTogglesAreSavedOnTheServer() {
        val username = compose.signUp()
        val token = token(username)
        compose.openSettings(R.string.settings_section_notifications)
        compose.waitForText(compose.text(R.string.account_dm))
        flip(R.string.account_dm, false)
        flip(R.string.account_reactions, true)
        flip(R.string.account_missed_calls, false)
        compose.waitUntil(15_000) {
            val saved = preferences(token)
            !saved.getBoolean("dm") && saved.getBoolean("reactions") && !saved.getBoolean("missedCalls")
        }
    }
}
