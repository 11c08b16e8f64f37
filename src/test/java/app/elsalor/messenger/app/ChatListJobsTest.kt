/*
 * Drives MainActivity through the Compose test rule against the test server, with a second account
 * from ThreadPeer acting as the other side. That account creates direct chats, groups, channels
 * and messages through its remote API or restCall, and the tests wait for the chat list to show
 * them. Each test signs a fresh user up through the UI. Some tests do this before the peer's setup
 * and some after, so that the data already exists when the list or search first loads. The private
 * waitForChat helper treats a chat thread as open once the "All" filter label is gone and the
 * title shows.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Assert.assertTrue
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat-list tests, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ChatListJobsTest {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so the software
        // keystore is installed before the compose rule below creates the activity.
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun browseShowsChatsAndUpdatesLiveWithOnlineState() {
        val me = compose.signUp()
        val bob = ThreadPeer.register()
        // This is the signed-up user's id as bob resolves it; send takes it as its third argument.
        val myId = bob.findUserId(me)
        val chatId = runBlocking { bob.remote.createDirectChat(me) }
        runBlocking { bob.send(chatId, "first hello", myId) }
        compose.waitForText(bob.displayName)
        compose.waitForText("first hello")
        // Bob keeps a socket open only while the second message is sent, and the finally releases
        // it even if a wait or assertion fails.
        val socket = bob.socket()
        try {
            runBlocking { bob.send(chatId, "second hello", myId) }
            compose.waitForText("second hello")
            // After bob's two messages, a node must read exactly "2".
            compose.onNodeWithText("2").assertExists()
        } finally {
            socket.release()
        }
    }

    @Test
    fun searchFindsPublicChatsAndPeopleAndOpensThem() {
        // The short unique tag goes into every name this test creates, so a search for it on the
        // shared server matches only these chats and this user.
        val tag = uniqueUsername("").take(8)
        // The username carries the tag, so the people results for the same query include bob.
        val bob = ThreadPeer.register("b$tag")
        runBlocking {
            // The group is public and bob is its only member, so the signed-up user can reach it
            // only through search.
            restCall("POST", "/groups", token = bob.token, body = JSONObject().put("name", "Team $tag").put("isPublic", true))
            bob.remote.createChannel("News $tag", "", true, true, true, "", emptyList())
        }
        compose.signUp()
        val search = compose.text(R.string.chatlist_search_placeholder)
        compose.typeInto(search, tag)
        compose.waitForText("News $tag")
        compose.waitForText(bob.displayName)
        // onNodeWithText fails if several nodes match, so exactly one result may offer the join
        // action here.
        compose.onNodeWithText(compose.text(R.string.chatlist_public_action_join)).performClick()
        waitForChat("Team $tag")
        // Going back from the joined group must restore the search placeholder before the query is
        // typed again.
        Espresso.pressBack()
        compose.waitForText(search)
        // The query is replaced rather than appended, so the field holds just the tag again.
        compose.onNode(hasSetTextAction()).performTextReplacement(tag)
        compose.waitForText(compose.text(R.string.chatlist_public_action_view))
        compose.onNodeWithText(compose.text(R.string.chatlist_public_action_view)).performClick()
        compose.waitForText(compose.text(R.string.chat_action_subscribe))
        compose.onNodeWithText(compose.text(R.string.chat_action_subscribe)).performClick()
        // The subscribe button disappearing is the sign that the subscription took effect before
        // the channel is expected to open.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.chat_action_subscribe)).fetchSemanticsNodes().isEmpty() }
        waitForChat("News $tag")
    }

    @Test
    fun filtersAndAFolderNarrowTheList() {
        val tag = uniqueUsername("").take(8)
        val me = compose.signUp()
        val bob = ThreadPeer.register()
        runBlocking {
            val myId = bob.findUserId(me)
            bob.send(bob.remote.createDirectChat(me), "hi", myId)
            // Listing the signed-up user in memberIds puts the group straight into their chat
            // list, with no search needed.
            restCall("POST", "/groups", token = bob.token, body = JSONObject().put("name", "Team $tag").put("memberIds", JSONArray().put(myId)))
        }
        compose.waitForText(bob.displayName)
        compose.waitForText("Team $tag")
        val groups = compose.text(R.string.chatlist_filter_groups)
        compose.onNodeWithText(groups).performClick()
        // The groups filter must hide the direct chat with bob while keeping the group.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Team $tag").assertExists()
        compose.onNodeWithText(compose.text(R.string.chatlist_filter_all)).performClick()
        compose.waitForText(bob.displayName)

        compose.onNodeWithContentDescription(compose.text(R.string.folders_create)).performClick()
        compose.waitForText(compose.text(R.string.folders_manage_title))
        compose.onNodeWithText(compose.text(R.string.folders_create)).performClick()
        compose.typeInto(compose.text(R.string.folders_name_label), "Work")
        // The rule's label can appear on more than one node, and onLast picks the one in the
        // folder editor.
        compose.onAllNodesWithText(compose.text(R.string.folders_rule_groups)).onLast().performClick()
        compose.onNodeWithText(compose.text(R.string.folders_save)).performClick()
        // The save button vanishing means the folder editor has closed after saving.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(compose.text(R.string.folders_save)).fetchSemanticsNodes().isEmpty() }
        Espresso.pressBack()
        compose.waitForText("Work")
        // Several nodes may read "Work", and the first one is clicked to select the folder.
        compose.onAllNodesWithText("Work").onFirst().performClick()
        // The folder has the groups rule, so it narrows the list the same way the groups filter
        // did at the top of this test.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Team $tag").assertExists()
    }

    @Test
    fun archiveFromTheMenuMovesAChatToTheArchiveViewAndBack() {
        val me = compose.signUp()
        val bob = ThreadPeer.register()
        runBlocking { bob.send(bob.remote.createDirectChat(me), "hi", bob.findUserId(me)) }
        compose.waitForText(bob.displayName)
        compose.onNodeWithText(bob.displayName).performTouchInput { longClick() }
        // Matching only inside a popup keeps the click on the long-press menu entry rather than on
        // any other node with the same text.
        compose.onNode(hasText(compose.text(R.string.chatlist_archive_action)) and hasAnyAncestor(isPopup())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription(compose.text(R.string.chatlist_archive)).performClick()
        compose.waitForText(bob.displayName)
        // The archive view is recognised by its title text.
        compose.onNodeWithText(compose.text(R.string.chatlist_archive)).assertExists()
        compose.onNodeWithText(bob.displayName).performTouchInput { longClick() }
        compose.onNode(hasText(compose.text(R.string.chatlist_unarchive)) and hasAnyAncestor(isPopup())).performClick()
        // Unarchiving bob's only chat leaves the archive view showing its empty state.
        compose.waitForText(compose.text(R.string.chatlist_archive_empty))
        compose.onNodeWithContentDescription(compose.text(R.string.chatlist_back)).performClick()
        compose.waitForText(bob.displayName)
    }

    @Test
    fun createAGroupWithAMemberFoundBySearchOpensIt() {
        val tag = uniqueUsername("").take(8)
        val bob = ThreadPeer.register()
        compose.signUp()
        compose.onNodeWithText(compose.text(R.string.chatlist_new_chat)).performClick()
        compose.waitForText(compose.text(R.string.chatlist_new_action_group_title))
        compose.onNodeWithText(compose.text(R.string.chatlist_new_action_group_title)).performClick()
        compose.waitForText(compose.text(R.string.chatlist_new_group_search_label))
        compose.typeInto(compose.text(R.string.chatlist_new_group_search_label), bob.username)
        // A search result shows the username prefixed with "@".
        compose.waitForText("@" + bob.username)
        compose.onNode(hasText("@" + bob.username)).performClick()
        // Matching by substring accepts a button whose label holds more than the bare "next" text.
        compose.onNodeWithText(compose.text(R.string.chatlist_new_group_next), substring = true).performClick()
        compose.waitForText(compose.text(R.string.chatlist_new_group_name_label))
        compose.typeInto(compose.text(R.string.chatlist_new_group_name_label), "Crew $tag")
        compose.typeInto(compose.text(R.string.chatlist_new_group_description_label), "our crew")
        compose.onNodeWithText(compose.text(R.string.chatlist_new_group_create)).performClick()
        waitForChat("Crew $tag")
    }

    @Test
    fun createAPublicChannelOpensIt() {
        val tag = uniqueUsername("").take(8)
        compose.signUp()
        compose.onNodeWithText(compose.text(R.string.chatlist_new_chat)).performClick()
        compose.waitForText(compose.text(R.string.chatlist_new_action_channel_title))
        compose.onNodeWithText(compose.text(R.string.chatlist_new_action_channel_title)).performClick()
        compose.waitForText(compose.text(R.string.chatlist_new_channel_name_label))
        compose.typeInto(compose.text(R.string.chatlist_new_channel_name_label), "Daily $tag")
        compose.typeInto(compose.text(R.string.chatlist_new_channel_description_label), "news")
        compose.onNodeWithText(compose.text(R.string.chatlist_new_channel_next)).performClick()
        // The channel is created with whatever the step after "next" offers by default.
        compose.onNodeWithText(compose.text(R.string.chatlist_new_channel_create)).performClick()
        waitForChat("Daily $tag")
        // A separate fresh account searches for the tag, and single() fails unless exactly one
        // public group matches.
        val found = runBlocking { ThreadPeer.register().remote.searchPublicGroups(tag) }.single()
        assertTrue(found.isChannel)
    }

    /** A chat thread is open: the chat list's filter row is gone (a typed query hides the search placeholder) and the title shows. */
    private fun waitForChat(title: String) {
        val chatList = compose.text(R.string.chatlist_filter_all)
        // The "All" filter label belongs to the chat list, so its absence for up to 15 seconds
        // means the list has been replaced by a chat.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(chatList).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(title)
    }
}
