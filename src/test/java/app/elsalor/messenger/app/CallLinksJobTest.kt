/*
 * Drives MainActivity's calls tab under Robolectric and checks each result on the server or on
 * Bob's socket. The first test works the personal link menu: Copy is checked through the
 * clipboard, Share through the chooser intent it starts, and Regenerate and Revoke by whether the
 * server still resolves the old link. The second test opens Bob's link and a group's call invite
 * as VIEW intents, then follows the call through realtime events sent to Bob. The activity's
 * launch intent is put back at the end, because opening the links replaces it.
 */
package app.elsalor.messenger.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The personal call link (create, copy, renew, share, revoke); someone's link and a group's call link open into their calls. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallLinksJobTest {
    /**
     * This block sits above the rule property, so the software keystore is installed before the
     * activity rule is built. Kotlin runs init blocks and property initializers in source order.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Leaves the personal-link menu open. It taps the overflow button, then the link entry, and
     * returns only once the explanation shows, so the caller's next tap finds its entry.
     */
    private fun openLinkMenu() {
        compose.onNodeWithContentDescription(compose.text(R.string.call_history_more_options)).performClick()
        compose.onNodeWithText(compose.text(R.string.r17_link)).performClick()
        compose.waitForText(compose.text(R.string.r17_explain_personal))
    }

    /**
     * Resolves the link as another newly registered user. The link counts as working only if call
     * returns without throwing, so a replaced or revoked link gives false. The link is encoded
     * because it travels as a query parameter.
     */
    private fun resolves(link: String) = runCatching { registerUser().call("GET", "/resolve?link=" + Uri.encode(link)) }.isSuccess

    @Test
    fun personalLinkIsCreatedCopiedRenewedSharedAndRevoked() {
        val me = registerUser()
        compose.logIn(me)
        compose.openTab(R.string.nav_calls)
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        // Returns null until something has been copied; only the first clip item is read.
        fun copied() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

        openLinkMenu()
        compose.onNodeWithText(compose.text(R.string.r17_copy)).performClick()
        compose.waitUntil(5_000) { copied() != null }
        val first = copied()!!
        assertTrue(resolves(first))

        // A new link replaces the old one, which stops working.
        openLinkMenu()
        compose.onNodeWithText(compose.text(R.string.r17_regenerate)).performClick()
        // The new link is read back from the server before Copy is tapped, so Copy cannot still
        // pick up the first link.
        compose.waitUntil(10_000) { me.call("PUT", "/me/call-link").getString("link") != first }
        compose.onNodeWithText(compose.text(R.string.r17_copy)).performClick()
        compose.waitUntil(5_000) { copied() != first }
        val second = copied()!!
        assertFalse(resolves(first))

        openLinkMenu()
        compose.onNodeWithText(compose.text(R.string.r17_share)).performClick()
        // Share must start a chooser whose wrapped intent carries the current, second link as
        // EXTRA_TEXT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33, and the typed form doesn't
        // exist below it.
        @Suppress("DEPRECATION")
        assertEquals(second, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        openLinkMenu()
        compose.onNodeWithText(compose.text(R.string.r17_revoke)).performClick()
        // The explanation vanishing is taken as the end of the revoke; after that, the second link
        // must no longer resolve.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(compose.text(R.string.r17_explain_personal)).fetchSemanticsNodes().isEmpty() }
        assertFalse(resolves(second))
    }

    @Test
    fun someonesLinkAndAGroupsCallLinkOpenIntoTheirCalls() {
        // Granted up front so that starting an audio call isn't held at a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val me = registerUser()
        val bob = registerUser(uniqueUsername("bob"))
        // Bob's socket is connected before anything happens, so the events waited on below reach
        // it.
        val socket = bob.connected().socket
        val link = bob.call("PUT", "/me/call-link").getString("link")
        // Bob's group (without me) has a call running, and a call link to it.
        val groupId = bob.call("POST", "/groups", JSONObject().put("name", "Crew " + bob.username.takeLast(4))).getString("chatId")
        // The ack is awaited so the group call is already running when its invite is created and
        // opened.
        runBlocking { socket.emitWithAck("group-call:join", JSONObject().put("groupId", groupId).put("callType", "audio")) }
        val groupLink = bob.call("POST", "/groups/$groupId/call-invites", JSONObject()).getString("link")
        compose.logIn(me)
        // Each wait is set up before the action that fires its event, so the event cannot be
        // missed. The join and leave waits match only my user id, which ignores Bob's own.
        val incoming = socket.next<RealtimeEvent.CallIncoming>()
        val ended = socket.next<RealtimeEvent.CallEnded>()
        val joined = socket.next<RealtimeEvent.GroupCallParticipantJoined> { it.userId == me.id }
        val left = socket.next<RealtimeEvent.GroupCallParticipantLeft> { it.userId == me.id }
        val launch = compose.activity.intent
        // Hands the link to the running activity as a VIEW intent on the UI thread, the way a
        // tapped deep link arrives.
        fun open(url: String) = compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        try {
            open(link)
            compose.waitAsTimePasses(20_000) { incoming.isCompleted }
            assertEquals(me.id, incoming.getCompleted().from)
            // No WebRTC natives or media server here: the media step fails into the app's own state, and Bob is told.
            compose.waitAsTimePasses(20_000) { ended.isCompleted }
            assertEquals(incoming.getCompleted().callId, ended.getCompleted().callId)

            // The group's link asks first, then joins Bob's call up to the media step, and leaves it when that fails.
            open(groupLink)
            compose.waitForText(compose.text(R.string.r17_join))
            compose.onNodeWithText(compose.text(R.string.r17_join)).performClick()
            compose.waitAsTimePasses(20_000) { joined.isCompleted }
            compose.waitAsTimePasses(20_000) { left.isCompleted }
        } finally {
            // The test's activity scenario follows the activity by its launch intent, which the links replaced.
            compose.runOnUiThread { compose.activity.intent = launch }
            socket.release()
        }
    }
}
