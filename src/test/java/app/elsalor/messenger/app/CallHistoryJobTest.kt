/*
 * Builds call history on the server by signalling calls between real test accounts over their
 * sockets, then checks how Alice's Calls tab shows it. The tab is exercised through its missed
 * filter, its text search, deleting one entry with a long press and clearing the whole history.
 * Each change made in the UI is checked against the server's /calls/history records, so the tab
 * and the server must stay in step.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Calls tab shows the server's call history, filters and searches it, deletes and clears it. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Starts a call under a random UUID and returns that id, so the caller can end or reject that
     * exact call. The display name is the username with its first character upper-cased; for
     * example, "bob42" becomes "Bob42". The rows are found by that name.
     */
    private fun ring(caller: ServerUser, callee: ServerUser): String = UUID.randomUUID().toString().also { callId ->
        val name = caller.username.replaceFirstChar { it.uppercase() }
        runBlocking {
            CallSignalingClient(caller.socket).initiateAndAwait(callId, callee.id, caller.id, "call-$callId", "audio", name, null, name, null, null)
        }
    }

    private fun history(peer: ServerUser) = peer.call("GET", "/calls/history").getJSONArray("records")

    @Test
    fun callsTabMirrorsTheServerHistoryWithFiltersSearchDeleteAndClear() {
        val alice = registerUser()
        // These users must be connected, because ring and emitEnd use their sockets.
        val bob = registerUser(uniqueUsername("bob")).connected()
        val carol = registerUser(uniqueUsername("carol")).connected()
        // A second session for Alice, so that a decline can come from another device.
        val aliceElsewhere = signInElsewhere(alice.username).connected()
        // Bob rings Alice and hangs up (missed for her); Carol rings and Alice declines on another device.
        ring(bob, alice).let { CallSignalingClient(bob.socket).emitEnd(it, alice.id, bob.id) }
        ring(carol, alice).let { CallSignalingClient(aliceElsewhere.socket).emitReject(it, carol.id, alice.id) }
        val bobName = bob.username.replaceFirstChar { it.uppercase() }
        val carolName = carol.username.replaceFirstChar { it.uppercase() }

        compose.logIn(alice)
        compose.openTab(R.string.nav_calls)
        compose.waitForText(bobName)
        compose.waitForText(carolName)
        compose.waitForText(compose.text(R.string.call_history_rejected))

        // Index 0, because the filter label can match more than one node.
        compose.onAllNodesWithText(compose.text(R.string.call_history_filter_missed))[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(carolName).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(bobName).assertExists()
        compose.onNodeWithText(compose.text(R.string.call_history_filter_all)).performClick()

        val search = compose.onNode(hasSetTextAction())
        // Searches by a prefix of at most eight characters of Carol's name; Bob's row must then
        // disappear.
        search.performTextInput(carolName.take(8))
        compose.waitUntil(5_000) { compose.onAllNodesWithText(bobName).fetchSemanticsNodes().isEmpty() }
        // A long press on the only row shown deletes Carol's call, after which the search has no
        // results.
        compose.onNodeWithText(carolName).performTouchInput { longClick() }
        compose.waitForText(compose.text(R.string.call_history_no_results_title))
        search.performTextClearance()
        compose.waitForText(bobName)
        // With Carol's record deleted, the server must hold exactly one record, and it must be
        // Bob's.
        assertEquals(listOf(bob.id), (0 until history(alice).length()).map { history(alice).getJSONObject(it).getString("userId") })

        compose.onNodeWithContentDescription(compose.text(R.string.call_history_more_options)).performClick()
        compose.onNodeWithText(compose.text(R.string.call_history_clear)).performClick()
        compose.onNodeWithText(compose.text(R.string.call_history_clear_confirm)).performClick()
        compose.waitForText(compose.text(R.string.call_history_empty_title))
        assertEquals(0, history(alice).length())
        // Releases the three extra sockets opened for signalling.
        listOf(bob, carol, aliceElsewhere).forEach { it.socket.release() }
    }
}
