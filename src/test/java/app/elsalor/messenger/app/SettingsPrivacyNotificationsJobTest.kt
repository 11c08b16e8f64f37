package app.elsalor.messenger.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    /** The list keeps items composed but not placed beyond its visible part: only placed nodes count. */
    private val placed = SemanticsMatcher("placed") { it.layoutInfo.isPlaced }

    private fun scrollTo(label: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(label) and placed)

    /** Unclipped (a node outside the list's visible part has empty clipped bounds, so rows can't be told apart by them). */
    private val SemanticsNode.middle get() = positionInRoot.y + size.height / 2f

    /** The switch on the settings row titled [label] (rows hold their title and switch side by side). */
    private fun switchOf(label: Int): SemanticsNodeInteraction {
        val title = compose.text(label)
        scrollTo(title)
        // The row title is the last text so named (quiet hours has a section label of the same name above it).
        val row = compose.onAllNodes(hasText(title) and placed).fetchSemanticsNodes().last()
        val switch = compose.onAllNodes(isToggleable() and placed).fetchSemanticsNodes().first { abs(it.middle - row.middle) < row.size.height }
        return compose.onNode(isToggleable() and SemanticsMatcher("node ${switch.id}") { it.id == switch.id })
    }

    /**
     * Sets the switch on the row [label] to [toggled]. A tap is lost where the switch lies outside the list's visible
     * part, so it is scrolled into view; and a refresh (the page's own, or the one the server's preferences event starts
     * after each save) disables the switches for a moment: so it taps again while the switch still shows the old state.
     * Every such tap asks for the same new value.
     */
    private fun flip(label: Int, toggled: Boolean) {
        fun state() = runCatching { switchOf(label).fetchSemanticsNode().config }.getOrNull()
        fun shows(on: Boolean) = state()?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState(on)
        repeat(10) {
            if (shows(toggled)) return
            if (state()?.contains(SemanticsProperties.Disabled) == false) switchOf(label).performScrollTo().performClick()
            runCatching { compose.waitUntil(3_000) { shows(toggled) } }
        }
        check(shows(toggled)) { "switch ${compose.text(label)} stays ${!toggled}: ${state()}" }
    }

    /** Taps until the server holds what the tap saves (a tap while the page refreshes is lost; a repeat saves the same). */
    private fun tapUntil(saved: () -> Boolean, tap: () -> Unit) {
        repeat(10) {
            if (saved()) return
            runCatching(tap)
            runCatching { compose.waitUntil(3_000) { Thread.sleep(100); saved() } }
        }
        check(saved())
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

    @Test
    fun privacyAndQuietHoursAreSavedAndInForce() {
        val me = signInElsewhere(compose.signUp())
        val peer = registerUser()
        fun saved() = me.call("GET", "/users/me/preferences")
        compose.openSettings(R.string.account_privacy)
        flip(R.string.account_last_seen, false)
        flip(R.string.account_quiet, true)
        tapUntil({ saved().getString("invites") == "nobody" }) {
            scrollTo(compose.text(R.string.account_invites))
            compose.onAllNodes(hasText(compose.text(R.string.account_nobody)) and hasClickAction() and placed).onLast().performScrollTo().performClick()
        }
        tapUntil({ saved().getString("quietFrom") == "23:30" }) {
            scrollTo(compose.text(R.string.account_save))
            compose.replaceIn(compose.text(R.string.account_from), "23:30")
            compose.onNode(hasText(compose.text(R.string.account_save)) and hasClickAction() and placed).performClick()
        }
        assertFalse(saved().getBoolean("showLastSeen"))
        assertTrue(saved().getBoolean("quietEnabled"))
        // In force on the server: a peer no longer sees my last seen, and can't add me to a group.
        assertTrue(peer.call("GET", "/users/${me.id}").isNull("lastSeenAt"))
        val invite = runCatching { peer.call("POST", "/groups", JSONObject().put("name", "G").put("memberIds", JSONArray().put(me.id))) }
        assertTrue(invite.exceptionOrNull()?.message.orEmpty().contains(": 403 "))
    }
}
