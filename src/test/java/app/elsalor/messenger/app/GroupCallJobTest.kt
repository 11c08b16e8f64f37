package app.elsalor.messenger.app

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.calls.GroupCallController
import app.elsalor.messenger.feature.calls.GroupCallControllerRegistry
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.Collections
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A group call running in a group is shown on the chat's banner before joining; joining and
 * accepting an invite go into the call up to the media step, which fails into the app's own ended state; an
 * invite is dismissed.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupCallJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Every group call controller the app creates from now on. */
    private fun groupCalls(): List<GroupCallController> = Collections.synchronizedList(mutableListOf<GroupCallController>()).also { seen ->
        GlobalScope.launch { GroupCallControllerRegistry.active.filterNotNull().collect { if (it !in seen) seen += it } }
    }

    private fun ended(calls: List<GroupCallController>) =
        calls.isNotEmpty() && calls.last().state.value == GroupCallController.GroupCallUiState.Ended("error")

    /** Alice (to sign in) and Bob in a group where Bob has started a call. */
    private fun groupWithCall(): Triple<ServerUser, ServerUser, String> {
        val alice = registerUser()
        val bob = registerUser(uniqueUsername("bob"))
        val groupId = bob.call("POST", "/groups", JSONObject().put("name", "Crew " + bob.username.takeLast(4))
            .put("memberIds", JSONArray().put(alice.id))).getString("chatId")
        return Triple(alice, bob, groupId)
    }

    @Test
    fun bannerShowsWhoIsInTheCallAndJoinReachesTheMediaStep() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (alice, bob, groupId) = groupWithCall()
        val socket = bob.connected().socket
        val join = JSONObject().put("groupId", groupId).put("callType", "audio")
        runBlocking { socket.emitWithAck("group-call:join", join) }
        compose.logIn(alice)
        val groupName = "Crew " + bob.username.takeLast(4)
        compose.waitForText(groupName)
        compose.onNodeWithText(groupName).performClick()
        // Before joining, the banner names who is in the call, and follows them leaving and coming back.
        val banner = { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { banner() }
        socket.emit("group-call:leave", JSONObject().put("groupId", groupId))
        compose.waitUntil(15_000) { !banner() }
        runBlocking { socket.emitWithAck("group-call:join", join) }
        compose.waitUntil(15_000) { banner() }

        val calls = groupCalls()
        compose.onNodeWithText(compose.text(R.string.r17_join)).performClick()
        // No WebRTC natives or media server here: joining stops at the media step, in the call's own ended state,
        // and the app is back in the chat.
        compose.waitAsTimePasses(20_000) { ended(calls) }
        compose.waitForText(groupName)
        // The call screen was opened on Bob's running room, to join it (a blank room starts a call of one's own).
        assertEquals(listOf("group-call:$groupId:group-call-$groupId:null"), compose.activity.viewModelStore.keys().filter { it.startsWith("group-call:") })
        socket.release()
    }

    @Test
    fun groupCallInvitesAreAcceptedAndDismissed() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (alice, bob, groupId) = groupWithCall()
        val socket = bob.connected().socket
        runBlocking { socket.emitWithAck("group-call:join", JSONObject().put("groupId", groupId).put("callType", "audio")) }
        repeat(2) { bob.call("POST", "/groups/$groupId/call-invites", JSONObject().put("recipientId", alice.id)) }
        val joined = socket.next<RealtimeEvent.GroupCallParticipantJoined> { it.userId == alice.id }
        val left = socket.next<RealtimeEvent.GroupCallParticipantLeft> { it.userId == alice.id }
        val calls = groupCalls()
        compose.logIn(alice)

        // The first invite is dismissed.
        compose.waitForText(compose.text(R.string.r17_connect))
        compose.onNodeWithText(compose.text(android.R.string.cancel)).performClick()
        compose.waitAsTimePasses(10_000) { alice.call("GET", "/group-call-invites").getJSONArray("items").length() == 1 }

        // The second is accepted: Alice joins Bob's call, up to the media step, and leaves it when that fails.
        val connect = hasText(compose.text(R.string.r17_connect)) and isEnabled()
        compose.waitAsTimePasses(10_000) { compose.onAllNodes(connect).fetchSemanticsNodes().size == 1 }
        compose.onNode(connect).performClick()
        compose.waitAsTimePasses(20_000) { joined.isCompleted }
        compose.waitAsTimePasses(20_000) { left.isCompleted && ended(calls) }
        assertEquals(0, alice.call("GET", "/group-call-invites").getJSONArray("items").length())
        socket.release()
    }
}
