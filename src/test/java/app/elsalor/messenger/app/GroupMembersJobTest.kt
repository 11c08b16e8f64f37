/*
 * Exercises the group members sheet against the server. Groups, blocks and admin rights are set up
 * through REST calls. openMembers signs a user in and reaches the sheet through the group profile,
 * and memberAction opens a member's row menu. Every UI change is confirmed by polling the server
 * with serverHas. The second test takes admin rights away while the sheet is open, so the UI still
 * offers removal, and expects the error message with the member kept and no removal logged.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupMembersJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    // Effects resume on the main thread, as on a device (toasts need its looper), not on the IO threads of their requests.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Turns the "members" array of the members endpoint into a list of objects.
     */
    private fun ServerUser.members(groupId: String): List<JSONObject> =
        call("GET", "/groups/$groupId/members").getJSONArray("members").let { m -> (0 until m.length()).map(m::getJSONObject) }

    /** Signs [user] in and opens the members sheet of the group [name] from its profile. */
    private fun openMembers(user: ServerUser, name: String) {
        compose.logIn(user)
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        // The group name shown after opening the chat is tapped again, using the first match, to
        // reach its profile.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(name).onFirst().performClick()
        compose.waitForText(compose.text(R.string.group_manage_members))
        compose.onNodeWithText(compose.text(R.string.group_manage_members), substring = true).performClick()
    }

    /** Opens the row menu of [member] in the sheet and picks [action]. */
    private fun memberAction(member: ServerUser, action: String) {
        val more = hasContentDescription(compose.text(R.string.chat_action_more))
        // besideText returns null until the row's more button exists next to the member's handle,
        // so the test waits before tapping it.
        compose.waitUntil(15_000) { compose.besideText("@${member.username}", more) != null }
        compose.besideText("@${member.username}", more)!!.performClick()
        compose.waitForText(action)
        // The last match is taken because the same text can show more than once on screen.
        compose.onAllNodesWithText(action).onLast().performClick()
    }

    @Test
    fun ownerAddsPromotesDemotesMutesRemovesAndUnblocksMembers() {
        val alice = registerUser()
        val bob = registerUser()
        val carol = registerUser()
        val dave = registerUser()
        // Dave starts as a member and is blocked on the next line, so the blocked list has someone
        // to unblock.
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", "Crew").put("memberIds", JSONArray().put(bob.id).put(dave.id))).getString("chatId")
        alice.call("POST", "/groups/$groupId/blocked/${dave.id}", JSONObject())
        // Each call fetches the members list again, so each check reads bob's current role.
        fun bob() = alice.members(groupId).first { it.getString("id") == bob.id }
        openMembers(alice, "Crew")

        compose.waitForText("@${bob.username}")
        compose.onNodeWithText(compose.text(R.string.group_manage_add_member)).performClick()
        // The search field is labelled with the ban search text and finds carol by username.
        compose.typeInto(compose.text(R.string.group_manage_ban_search), carol.username)
        compose.waitForText("@${carol.username}")
        compose.onNodeWithText("@${carol.username}", substring = true).performClick()
        compose.serverHas { alice.members(groupId).any { it.getString("id") == carol.id } }

        memberAction(bob, compose.text(R.string.group_manage_make_admin))
        compose.serverHas { bob().getString("role") == "admin" }
        // The sheet reloads the list after the change; the row's menu offers what the row shows.
        compose.waitUntil(15_000) { compose.besideText("@${bob.username}", hasText(compose.text(R.string.group_manage_admin))) != null }
        memberAction(bob, compose.text(R.string.group_manage_demote))
        compose.serverHas { bob().getString("role") == "member" }
        // The mute option comes from the mute_for text with the argument 1.
        memberAction(bob, compose.text(R.string.group_manage_mute_for, 1))
        // A non-null mutedUntil is what the server sets for a muted member.
        compose.serverHas { !bob().isNull("mutedUntil") }
        memberAction(bob, compose.text(R.string.group_manage_remove_member))
        compose.waitForText(compose.text(R.string.group_manage_remove_member_title))
        // After the confirmation dialog opens, the last node with the remove text is the dialog's
        // confirm button.
        compose.onAllNodesWithText(compose.text(R.string.group_manage_remove_member)).onLast().performClick()
        compose.serverHas { alice.members(groupId).none { it.getString("id") == bob.id } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("@${bob.username}").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText(compose.text(R.string.group_manage_blocked)).performClick()
        compose.waitForText(dave.displayName)
        compose.onNodeWithContentDescription(compose.text(R.string.group_manage_ban_unblock)).performClick()
        // Checks the whole blocked response as a string for dave's id.
        compose.serverHas { !alice.call("GET", "/groups/$groupId/blocked").toString().contains(dave.id) }
    }

    @Test
    fun anAdminWhoLostTheRightSeesTheAppsMessageAndNothingIsSent() {
        val alice = registerUser()
        val bob = registerUser()
        val carol = registerUser()
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", "Desk").put("memberIds", JSONArray().put(bob.id).put(carol.id))).getString("chatId")
        // Bob is made admin before the sheet opens, so his sheet offers member actions.
        alice.call("PUT", "/groups/$groupId/members/${bob.id}/admin", JSONObject().put("isAdmin", true))
        openMembers(bob, "Desk")
        compose.waitForText("@${carol.username}")

        // The right is taken away after the list has loaded, so the sheet still shows the remove
        // action.
        alice.call("PUT", "/groups/$groupId/members/${bob.id}/admin", JSONObject().put("isAdmin", false))
        memberAction(carol, compose.text(R.string.group_manage_remove_member))
        compose.waitForText(compose.text(R.string.group_manage_remove_member_title))
        compose.onAllNodesWithText(compose.text(R.string.group_manage_remove_member)).onLast().performClick()
        // The server refuses, and the sheet shows its save error.
        compose.waitForText(compose.text(R.string.group_manage_save_error))
        compose.serverHas { alice.members(groupId).any { it.getString("id") == carol.id } }
        // The group's action log must hold no member_removed entry.
        compose.serverHas { alice.call("GET", "/groups/$groupId/actions").getJSONArray("actions").toString().contains("member_removed").not() }
    }
}
