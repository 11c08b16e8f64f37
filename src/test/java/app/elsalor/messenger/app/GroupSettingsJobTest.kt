/*
 * Drives the group and channel management pages through the UI and checks each change on the
 * server through the user's own API calls. Every test creates its users and chat over the API,
 * signs in, and opens the profile with openProfile. The helpers wait until the page shows no
 * progress bar before they touch a control, because controls stay disabled or ignore taps until
 * the role and values load. Saving ends when the save button leaves the tree, which returns the
 * test to the management overview for the next section.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupSettingsJobTest {
    /**
     * Runs at construction, before the rule starts MainActivity, so the keystore stub is in place
     * before the app first uses it.
     */
    init {
        SoftwareAndroidKeyStore.install()
        allowPatchRequests()
    }

    // Effects resume on the main thread, as on a device (toasts need its looper), not on the IO threads of their requests.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Resolves the string resource to its text, then clicks the node that shows it.
     */
    private fun clickString(id: Int) = compose.click(compose.text(id))

    /**
     * Lists the user's chats and returns the first item whose id matches, or null when none does;
     * the tests use null to mean the user is no longer in the chat.
     */
    private fun ServerUser.chat(id: String): JSONObject? =
        call("GET", "/chats").getJSONArray("items").let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("id") == id } }

    /** Opens the chat [name] from the chat list, then its profile through the title. */
    private fun openProfile(name: String) {
        // The first click opens the chat from the list. The second click uses the first node with
        // the name, which is expected to be the chat's title, and opens the profile.
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(name).onFirst().performClick()
        compose.waitForText(compose.text(R.string.group_manage_manage))
    }

    /** The page has no progress indicator left: its role and values have loaded. */
    private fun loaded() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()

    /** Flips the switch in the row of [label] once it can be used (the page has loaded the user's role). */
    private fun toggle(label: String) {
        // The switch must be enabled as well as toggleable, because it stays disabled until the
        // user's role has loaded.
        val switch = isToggleable() and isEnabled()
        compose.waitUntil(15_000) { loaded() && compose.besideText(label, switch) != null }
        compose.besideText(label, switch)!!.performClick()
    }

    private fun toggle(label: Int) = toggle(compose.text(label))

    /** The text shown in the row of [label], right of it. */
    private fun valueBeside(label: Int): String? = compose.besideText(compose.text(label), SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        ?.fetchSemanticsNode()?.config?.get(SemanticsProperties.Text)?.joinToString()

    /**
     * Matches the one enabled editable field that shows the label. The wait is needed because
     * onNode fails unless exactly one node matches.
     */
    private fun replaceText(label: Int, value: String) {
        val field = hasSetTextAction() and isEnabled() and hasText(compose.text(label))
        compose.waitUntil(15_000) { loaded() && compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextReplacement(value)
    }

    /**
     * The button must be enabled before it is clicked, since it is disabled until something has
     * changed.
     */
    private fun save() {
        val save = hasText(compose.text(R.string.group_manage_save))
        compose.waitUntil(15_000) { compose.onAllNodes(save and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(save and isEnabled()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(save).fetchSemanticsNodes().isEmpty() } // a saved page returns to the overview
    }

    /**
     * When more than one back button is in the tree, onLast picks the last one.
     */
    private fun back() = compose.onAllNodes(hasContentDescription(compose.text(R.string.group_manage_back))).onLast().performClick()

    /**
     * Opens the overflow menu by its content description, then picks the item by its text.
     */
    private fun menu(item: Int) {
        compose.onNode(hasContentDescription(compose.text(R.string.chat_action_more)) and hasClickAction()).performClick()
        clickString(item)
    }

    @Test
    fun ownerEditsInformationAndAccessOnTheServerAndIsAskedBeforeChangesAreDiscarded() {
        val alice = registerUser()
        // The chatId from the response is the id that later server checks look up in /chats.
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", "Team").put("memberIds", JSONArray())).getString("chatId")
        compose.logIn(alice)
        openProfile("Team")
        clickString(R.string.group_manage_manage)

        clickString(R.string.group_manage_info)
        replaceText(R.string.group_manage_name, "Team two")
        replaceText(R.string.group_manage_description, "Our plans")
        clickString(R.string.group_manage_photo)
        compose.pickFile("avatar.png", byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        save()
        // The avatar is checked only by its path prefix, because the server chooses the stored
        // file name.
        compose.serverHas { alice.chat(groupId)!!.let { it.getString("name") == "Team two" && it.getString("description") == "Our plans" && it.getString("avatar").startsWith("/uploads/") } }

        // An unsaved edit followed by back asks before it discards; once discarded, the overview
        // with its permissions entry shows again.
        clickString(R.string.group_manage_info)
        replaceText(R.string.group_manage_name, "Never saved")
        back()
        clickString(R.string.group_manage_discard)
        compose.waitForText(compose.text(R.string.group_manage_permissions))

        clickString(R.string.group_manage_access)
        toggle(R.string.group_manage_public_name)
        val link = uniqueUsername("team")
        // Turning the group public reveals the link field, and this expects it to be the only
        // editable field on the page.
        compose.onNode(hasSetTextAction()).performTextReplacement(link)
        save()
        // The name is still "Team two", which shows the discarded "Never saved" edit never reached
        // the server.
        compose.serverHas { alice.chat(groupId)!!.let { it.getString("name") == "Team two" && it.getBoolean("isPublic") && it.getString("username") == link } }
        clickString(R.string.group_manage_access)
        compose.waitUntil(15_000) { loaded() } // the page ignores the button while it loads the current link
        clickString(R.string.group_manage_create_invite)
        // The link the server reports must also be shown on screen, so the condition reads both
        // sides.
        compose.serverHas { alice.call("GET", "/groups/$groupId/invite-link").getString("url").let { url -> compose.onAllNodesWithText(url).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun ownerSetsPermissionsReactionsAndHistoryTimerThenLeavesTheGroup() {
        val alice = registerUser()
        val bob = registerUser()
        val groupId = alice.call("POST", "/groups", JSONObject().put("name", "Crew").put("memberIds", JSONArray().put(bob.id))).getString("chatId")
        compose.logIn(alice)
        openProfile("Crew")
        clickString(R.string.group_manage_manage)

        clickString(R.string.group_manage_permissions)
        toggle(R.string.group_manage_allow_write)
        save()
        compose.serverHas { alice.call("GET", "/groups/$groupId/permissions").getInt("permissionsBitmap") and 1 == 0 }

        clickString(R.string.group_manage_reactions)
        // The reaction switches are labelled by the emoji itself, so toggle gets the literal text.
        compose.waitForText("👍")
        toggle("👍")
        save()
        compose.serverHas { alice.call("GET", "/chats/$groupId/reactions/disabled").getJSONArray("disabledEmojis").toString().contains("👍") }

        clickString(R.string.chat_disappearing_title)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("✓").fetchSemanticsNodes().isNotEmpty() && loaded() } // the page is open
        // The option text is the day-count resource formatted with 7. The server then stores 7 *
        // 86_400 = 604800 seconds.
        compose.click(compose.text(R.string.group_manage_ban_days, 7))
        save()
        compose.serverHas { alice.chat(groupId)!!.getInt("disappearingTtlSeconds") == 7 * 86_400 }
        back()

        menu(R.string.group_manage_leave_group)
        // Leaving removes the group from Alice's list only. Bob, the remaining member, still sees
        // it.
        compose.serverHas { alice.chat(groupId) == null && bob.chat(groupId) != null }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Crew").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun channelOwnerSetsCommentsReadsStatisticsCannotLeaveAndDeletesTheChannel() {
        val alice = registerUser()
        val bob = registerUser()
        val channelId = alice.call("POST", "/channels", JSONObject().put("name", "News")).getString("chatId")
        bob.call("POST", "/channels/$channelId/subscribe", JSONObject())
        alice.call("POST", "/chats/$channelId/messages", JSONObject().put("text", "First post"))
        compose.logIn(alice)
        openProfile("News")

        // An owner trying to leave the channel gets a warning toast and stays in it; the toast is
        // read on the main looper.
        menu(R.string.group_manage_leave_channel)
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == compose.text(R.string.group_manage_owner_delete_warning) }
        compose.serverHas { alice.chat(channelId) != null }

        clickString(R.string.group_manage_manage)
        clickString(R.string.group_manage_comments)
        // Flipping the photo switch turns comment images off, so the server must report allowImage
        // as false.
        toggle(R.string.group_manage_allow_photo)
        save()
        compose.serverHas { !alice.call("GET", "/channels/$channelId/comment-settings").getBoolean("allowImage") }

        clickString(R.string.group_manage_statistics)
        // The expected post count comes from the server rather than a fixed number. The subscriber
        // count is "2": the creator plus Bob, whose only step was to subscribe.
        val posts = alice.call("GET", "/channels/$channelId/stats").getInt("postCount").toString()
        compose.waitUntil(15_000) { valueBeside(R.string.group_manage_subscribers) == "2" && valueBeside(R.string.group_manage_stats_posts) == posts }
        back()

        clickString(R.string.group_manage_danger)
        clickString(R.string.group_manage_delete_channel)
        compose.waitForText(compose.text(R.string.group_manage_delete_title))
        // The first click opens the confirmation dialog, and the second click on the same text
        // inside it confirms the deletion.
        clickString(R.string.group_manage_delete_channel)
        compose.serverHas { bob.chat(channelId) == null }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("News").fetchSemanticsNodes().isEmpty() }
    }
}
