package app.elsalor.messenger.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONArray
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Ignore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Ignore("Not passing yet under Robolectric: effect coroutines resume off the main thread (toasts) with the default dispatcher and the member list loads late with a standard one; see the job-13 report")
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupManagementJobTest {
    init {
        SoftwareAndroidKeyStore.install()
        allowPatchRequests()
    }

    // Effects run on a standard test dispatcher (on the main thread, as on a device), not the default unconfined one
    // that would resume them on the IO threads their requests ran on.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun click(id: Int) = compose.onNodeWithText(compose.text(id)).performClick()

    private fun ServerUser.chat(id: String) = call("GET", "/chats").getJSONArray("items").let { chats ->
        (0 until chats.length()).map { chats.getJSONObject(it) }.first { it.getString("id") == id }
    }

    private fun ServerUser.members(groupId: String): List<JSONObject> = call("GET", "/groups/$groupId/members").getJSONArray("members").let { m ->
        (0 until m.length()).map { m.getJSONObject(it) }
    }

    /** Signs [owner] in and opens the profile of its group [name]. */
    private fun openProfile(owner: ServerUser, name: String) {
        compose.logIn(owner)
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(name).onFirst().performClick()
        compose.waitForText(compose.text(R.string.group_manage_members))
    }

    @Test
    fun ownerRenamesAfterTheDiscardPromptAndMakesTheGroupPublic() {
        val alice = registerUser()
        val name = "Team " + uniqueUsername("")
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", name).put("memberIds", JSONArray())).getString("chatId")
        openProfile(alice, name)

        click(R.string.group_manage_manage)
        compose.waitForText(compose.text(R.string.group_manage_info))
        click(R.string.group_manage_info)
        compose.onNode(hasSetTextAction() and hasText(name)).performTextReplacement("$name renamed")
        compose.onAllNodes(hasContentDescription(compose.text(R.string.group_manage_back))).onLast().performClick()
        compose.waitForText(compose.text(R.string.group_manage_unsaved_title))
        click(R.string.group_manage_continue_edit)
        click(R.string.group_manage_save)
        compose.waitUntil(10_000) { alice.chat(groupId).getString("name") == "$name renamed" }

        compose.waitForText(compose.text(R.string.group_manage_access)) // a saved page returns to the overview
        click(R.string.group_manage_access)
        compose.waitForText(compose.text(R.string.group_manage_public_name))
        click(R.string.group_manage_public_name)
        val link = uniqueUsername("team")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(link)
        click(R.string.group_manage_save)
        compose.waitUntil(10_000) { alice.chat(groupId).optString("username") == link }
    }

    @Test
    fun ownerAddsPromotesMutesRemovesAndUnblocksMembers() {
        val alice = registerUser()
        val bob = registerUser()
        val carol = registerUser()
        val dave = registerUser()
        val name = "Crew " + uniqueUsername("")
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", name).put("memberIds", JSONArray().put(bob.id).put(dave.id))).getString("chatId")
        alice.call("POST", "/groups/$groupId/blocked/${dave.id}", JSONObject())
        openProfile(alice, name)

        click(R.string.group_manage_members)
        compose.waitForText(bob.displayName)
        click(R.string.group_manage_add_member)
        compose.typeInto(compose.text(R.string.group_manage_ban_search), carol.username)
        compose.waitForText("@${carol.username}")
        compose.onNodeWithText("@${carol.username}", substring = true).performClick()
        compose.waitUntil(10_000) { alice.members(groupId).any { it.getString("id") == carol.id } }

        fun bobMenu(action: String) {
            compose.waitForText(carol.displayName)
            // Bob's row menu comes just before Carol's (the profile's own menu comes first).
            val menus = compose.onAllNodes(hasContentDescription(compose.text(R.string.chat_action_more)))
            menus[menus.fetchSemanticsNodes().size - 2].performClick()
            compose.waitForText(action)
            compose.onNodeWithText(action).performClick()
        }
        fun bob() = alice.members(groupId).first { it.getString("id") == bob.id }
        bobMenu(compose.text(R.string.group_manage_make_admin))
        compose.waitUntil(10_000) { bob().getString("role") == "admin" }
        bobMenu(compose.text(R.string.group_manage_demote))
        compose.waitUntil(10_000) { bob().getString("role") == "member" }
        bobMenu(compose.text(R.string.group_manage_mute_for, 1))
        compose.waitUntil(10_000) { !bob().isNull("mutedUntil") }
        bobMenu(compose.text(R.string.group_manage_remove_member))
        compose.waitForText(compose.text(R.string.group_manage_remove_member_title))
        compose.onAllNodesWithText(compose.text(R.string.group_manage_remove_member)).onLast().performClick()
        compose.waitUntil(10_000) { alice.members(groupId).none { it.getString("id") == bob.id } }

        compose.waitUntil(5_000) { compose.onAllNodesWithText(compose.text(R.string.group_manage_remove_member_title)).fetchSemanticsNodes().isEmpty() }
        click(R.string.group_manage_blocked)
        compose.waitForText(dave.displayName)
        compose.onNodeWithContentDescription(compose.text(R.string.group_manage_ban_unblock)).performClick()
        compose.waitUntil(10_000) { alice.call("GET", "/groups/$groupId/blocked").toString().contains(dave.id).not() }
    }
}
