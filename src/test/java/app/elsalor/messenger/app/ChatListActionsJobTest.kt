/*
 * Acts on the chat list of MainActivity and checks each result on the server. The tests cover pin,
 * mute, archive and delete from both the long-press menu and the swipe actions; people search with
 * its minimum length; editing, reordering and deleting folders; and creating a group and a channel
 * with their options. Each test seeds its data over the API, signs in, drives the UI, then polls
 * the server with waitOnServer, waitForFolders or chatNamed. Row lookups go by visible text, so
 * names are made unique. PhotoProvider stands in for a gallery when the group's photo is picked.
 */
package app.elsalor.messenger.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.ByteArrayInputStream
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat-list tests that act on chats and folders, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ChatListActionsJobTest {
    /**
     * Runs before the rule property is built, because init blocks and property initializers run in
     * source order.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pinMuteArchiveAndDeleteFromTheMenuAndTheSwipeReachTheServer() {
        val me = registerUser()
        val bob = registerUser()
        // Eight characters of a fresh username make the name unique, which keeps the text lookups
        // on screen unambiguous.
        val team = "Team " + uniqueUsername("").take(8)
        val groupId = me.call("POST", "/groups", JSONObject().put("name", team).put("memberIds", JSONArray().put(bob.id))).getString("chatId")
        val directId = bob.call("POST", "/chats/direct", JSONObject().put("userId", me.id)).getString("chatId")
        // Bob's message makes the direct chat the newer row, which the pin check below relies on.
        bob.call("POST", "/chats/$directId/messages", JSONObject().put("text", "hi"))
        compose.logIn(me)
        compose.waitForText(team)
        compose.waitForText(bob.displayName)

        // The long-press menu of the group.
        menu(team, R.string.chatlist_action_pin)
        // The !! is used because the chat must still be listed at this point.
        waitOnServer(me, groupId) { it!!.getBoolean("isPinned") }
        // The pinned group moves above the newer direct chat.
        compose.waitUntil(10_000) { top(team) < top(bob.displayName) }
        menu(team, R.string.chatlist_action_mute)
        waitOnServer(me, groupId) { !it!!.getBoolean("notificationsEnabled") }
        // The row's swipe label turning to unmute shows the UI has picked up the change.
        compose.waitForText(compose.text(R.string.chatlist_swipe_unmute))
        menu(team, R.string.chatlist_archive_action)
        waitOnServer(me, groupId) { it!!.getBoolean("isArchived") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(team).fetchSemanticsNodes().isEmpty() }
        // With the group archived and gone from the list, it is reached through the archive
        // screen.
        compose.onNodeWithContentDescription(compose.text(R.string.chatlist_archive)).performClick()
        compose.waitForText(team)
        menu(team, R.string.chatlist_unarchive)
        waitOnServer(me, groupId) { !it!!.getBoolean("isArchived") }
        // The archive is empty once its only chat has been taken back out.
        compose.waitForText(compose.text(R.string.chatlist_archive_empty))
        compose.onNodeWithContentDescription(compose.text(R.string.chatlist_back)).performClick()
        compose.waitForText(team)
        menu(team, R.string.chatlist_action_delete_chat)
        confirmDelete()
        // A null chat means the server no longer lists it.
        waitOnServer(me, groupId) { it == null }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(team).fetchSemanticsNodes().isEmpty() }

        // The swipe actions of the direct chat, now the only row.
        swipe(bob.displayName, R.string.chatlist_action_pin)
        waitOnServer(me, directId) { it!!.getBoolean("isPinned") }
        // The pin swipe's label turning to unpin shows the row now reflects the pin.
        compose.waitForText(compose.text(R.string.chatlist_action_unpin))
        swipe(bob.displayName, R.string.chatlist_swipe_mute)
        waitOnServer(me, directId) { !it!!.getBoolean("notificationsEnabled") }
        compose.waitForText(compose.text(R.string.chatlist_swipe_unmute))
        swipe(bob.displayName, R.string.chatlist_swipe_delete)
        confirmDelete()
        waitOnServer(me, directId) { it == null }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aPersonFoundBySearchOpensADirectChatWhileOneLetterSearchesNothing() {
        val bob = registerUser()
        // signUp returns the new username, which is compared against Bob's chat list below.
        val me = compose.signUp()
        // One letter is below the minimum: no people are looked up, though every test user's name starts with it.
        compose.typeInto(compose.text(R.string.chatlist_search_placeholder), "u")
        // (With a one-letter minimum, people show within half a second of waiting.)
        val found = runCatching { compose.waitUntil(3_000) { compose.onAllNodesWithText("@u", substring = true).fetchSemanticsNodes().isNotEmpty() } }
        assertTrue(found.isFailure)
        compose.onNode(hasSetTextAction()).performTextReplacement(bob.username)
        compose.waitForText("@" + bob.username)
        compose.onNode(hasText("@" + bob.username)).performClick()
        waitForThread(bob.displayName)
        // Bob's chat list must hold a direct chat with me, so opening the person created the chat
        // on the server.
        val chats = bob.call("GET", "/chats").getJSONArray("items")
        assertTrue((0 until chats.length()).map { chats.getJSONObject(it) }.any { it.getString("chatType") == "direct" && it.getString("username") == me })
    }

    @Test
    fun aFolderIsEditedReorderedAndDeletedAndShowsItsChats() {
        val me = registerUser()
        val bob = registerUser()
        val team = "Team " + uniqueUsername("").take(8)
        bob.call("POST", "/groups", JSONObject().put("name", team).put("memberIds", JSONArray().put(me.id)))
        val directId = bob.call("POST", "/chats/direct", JSONObject().put("userId", me.id)).getString("chatId")
        bob.call("POST", "/chats/$directId/messages", JSONObject().put("text", "hi"))
        // Builds a folder in the server's shape: id, name, order and the list of included rule
        // names.
        fun folder(id: String, name: String, order: Int, vararg rules: String) = JSONObject().put("id", id).put("name", name)
            .put("order", order).put("rules", JSONObject().put("include", JSONArray(rules.toList())))
        // Work (order 0) includes groups, and Soon (order 1) includes all and unread.
        me.call("PUT", "/users/me/folders", JSONObject().put("folders", JSONArray().put(folder("f1", "Work", 0, "groups")).put(folder("f2", "Soon", 1, "all", "unread"))))
        compose.logIn(me)
        compose.waitForText(team)

        // Edit the first folder: name, icon and rules.
        val filterRow = { compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(compose.text(R.string.chatlist_filter_all)))) }
        // The create button is scrolled into view before it is tapped.
        filterRow().performScrollToNode(hasContentDescription(compose.text(R.string.folders_create)))
        compose.onNodeWithContentDescription(compose.text(R.string.folders_create)).performClick()
        compose.waitForText(compose.text(R.string.folders_manage_title))
        compose.waitForText("Soon")
        // More than one node shows the name, and the last one is tapped.
        compose.onAllNodesWithText("Work").onLast().performClick()
        compose.waitForText(compose.text(R.string.folders_edit))
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.folders_name_label))).performTextReplacement("Friends")
        compose.onNodeWithContentDescription(compose.text(R.string.folders_emoji_label)).performClick()
        compose.waitForText("\uD83D\uDE03")
        compose.onNodeWithText("\uD83D\uDE03").performClick()
        // Toggling groups off and contacts on leaves ["contacts"] as the only rule, as checked
        // below.
        compose.onAllNodesWithText(compose.text(R.string.folders_rule_groups)).onLast().performClick()
        compose.onAllNodesWithText(compose.text(R.string.folders_rule_contacts)).onLast().performClick()
        compose.onNodeWithText(compose.text(R.string.folders_save)).performClick()
        // The chip's label joins the emoji and the name with a space.
        compose.waitForText("\uD83D\uDE03 Friends")
        // Folders come sorted by order, so index 0 is the folder that was edited.
        waitForFolders(me) { it.size == 2 && it[0].getString("name") == "Friends" && it[0].getString("emoji") == "\uD83D\uDE03" &&
            it[0].getJSONObject("rules").getJSONArray("include").toString() == "[\"contacts\"]" }

        // Rename the second folder: its stored "all" (no chip of its own) is saved back with it.
        compose.waitForText(compose.text(R.string.folders_manage_title))
        compose.onAllNodesWithText("Soon").onLast().performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.folders_name_label))).performTextReplacement("Later")
        compose.onNodeWithText(compose.text(R.string.folders_save)).performClick()
        var include = ""
        // include is captured inside the wait so that the assertion after it reports the actual
        // value.
        waitForFolders(me) { include = it[1].getJSONObject("rules").getJSONArray("include").toString(); it[1].getString("name") == "Later" }
        assertEquals("[\"all\",\"unread\"]", include)
        compose.waitForText(compose.text(R.string.folders_manage_title))

        // Move "Later" up (its row's buttons: up, down, name, delete), then delete it.
        compose.onAllNodesWithText("Later").onLast().onParent().onChildAt(4).performClick()
        // After the move, f2 has order 0 and f1 has order 1.
        waitForFolders(me) { it.map { f -> f.getString("id") to f.getInt("order") } == listOf("f2" to 0, "f1" to 1) }
        // Later is now first, so the first delete button belongs to it.
        compose.onAllNodesWithContentDescription(compose.text(R.string.folders_delete)).onFirst().performClick()
        waitForFolders(me) { it.map { f -> f.getString("id") } == listOf("f1") }
        // The undo message is formatted with the deleted folder's name.
        compose.waitForText(compose.text(R.string.folders_undo_delete, "Later"))

        // The edited folder shows the direct chat (contacts) and no longer the group.
        Espresso.pressBack()
        // Back on the chat list, the deleted folder's chip must be gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Later").fetchSemanticsNodes().isEmpty() }
        filterRow().performScrollToNode(hasText("\uD83D\uDE03 Friends"))
        compose.onNodeWithText("\uD83D\uDE03 Friends").performClick()
        // Friends includes contacts only, so the group row goes and Bob's direct chat stays.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(team).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(bob.displayName).assertExists()
    }

    @Test
    fun aGroupAndAChannelReachTheServerWithMembersAvatarDescriptionAndOptions() {
        val bob = registerUser()
        // The creator signs up through the UI, while Bob is checked over the API.
        compose.signUp()
        val tag = uniqueUsername("").take(8)
        // The photo is eight bytes, matching the size PhotoProvider reports.
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3, 4)
        // The picked photo comes from a content provider, as a gallery's does (file descriptors don't open on this JVM).
        val photoUri = Uri.parse("content://${PhotoProvider.AUTHORITY}/avatar.png")
        // Registers the provider for the metadata; the bytes come from the stream supplier below.
        Robolectric.setupContentProvider(PhotoProvider::class.java, PhotoProvider.AUTHORITY)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(photoUri) { ByteArrayInputStream(photo) }

        // A group: its member found by search, a photo from the picker, a description.
        openNew(R.string.chatlist_new_action_group_title)
        compose.typeInto(compose.text(R.string.chatlist_new_group_search_label), bob.username)
        compose.waitForText("@" + bob.username)
        compose.onNode(hasText("@" + bob.username)).performClick()
        compose.onNodeWithText(compose.text(R.string.chatlist_new_group_next), substring = true).performClick()
        compose.onNodeWithContentDescription(compose.text(R.string.chatlist_new_group_add_photo)).performClick()
        // The add-photo tap must have started an ACTION_GET_CONTENT picker, which is answered with
        // the provider's URI.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photoUri))
        compose.typeInto(compose.text(R.string.chatlist_new_group_name_label), "Crew $tag")
        compose.typeInto(compose.text(R.string.chatlist_new_group_description_label), "our crew")
        compose.onNodeWithText(compose.text(R.string.chatlist_new_group_create)).performClick()
        waitForThread("Crew $tag")
        val group = bob.chatNamed("Crew $tag")
        assertEquals("our crew", group.getString("description"))
        // The avatar fetched from the server must equal the picked bytes exactly.
        assertArrayEquals(photo, URL(testServer + group.getString("avatar")).readBytes())
        // Leaves the group's thread and returns to the chat list.
        Espresso.pressBack()

        // A channel that is not public and takes comments, with an author found by search.
        openNew(R.string.chatlist_new_action_channel_title)
        compose.typeInto(compose.text(R.string.chatlist_new_channel_name_label), "Daily $tag")
        val switches = compose.onAllNodes(isToggleable())
        // Switches are indexed from the end, so switches earlier on the screen don't shift the
        // targets, but one added after them would.
        val count = switches.fetchSemanticsNodes().size
        switches[count - 3].performClick() // public: off
        switches[count - 1].performClick() // comments: on
        // The author search is on the step after the options.
        compose.onNodeWithText(compose.text(R.string.chatlist_new_channel_next)).performClick()
        compose.typeInto(compose.text(R.string.chatlist_new_channel_search_authors_label), bob.username)
        compose.waitForText("@" + bob.username)
        compose.onNode(hasText("@" + bob.username)).performClick()
        compose.onNodeWithText(compose.text(R.string.chatlist_new_channel_create)).performClick()
        waitForThread("Daily $tag")
        val channel = bob.chatNamed("Daily $tag")
        // Bob, as an added author, sees the channel and its three stored options.
        assertTrue(channel.getBoolean("isChannel"))
        assertFalse(channel.getBoolean("isPublic"))
        assertTrue(channel.getBoolean("commentsEnabled"))
    }

    /**
     * Opens the new-chat menu and then the entry whose text is the resource choice.
     */
    private fun openNew(choice: Int) {
        compose.onNodeWithText(compose.text(R.string.chatlist_new_chat)).performClick()
        compose.waitForText(compose.text(choice))
        compose.onNodeWithText(compose.text(choice)).performClick()
    }

    /** A chat thread is open once the chat list (its filter row) is gone; a typed query hides the search placeholder. */
    private fun waitForThread(title: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.chatlist_filter_all)).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(title)
    }

    private fun ServerUser.chatNamed(name: String): JSONObject {
        val chats = call("GET", "/chats").getJSONArray("items")
        // single throws unless exactly one chat has the name, hence the unique tag in each name.
        return (0 until chats.length()).map { chats.getJSONObject(it) }.single { it.getString("name") == name }
    }

    /**
     * The top edge of the only node with this text, in root coordinates.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun menu(chat: String, entry: Int) {
        // Only entries inside a popup are matched, so a same-text label elsewhere on screen isn't
        // tapped.
        compose.onNodeWithText(chat).performTouchInput { longClick() }
        compose.onNode(hasText(compose.text(entry)) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Swipes the row open and taps the action, which lies under the row until the row slides away. */
    private fun swipe(chat: String, action: Int) {
        compose.onNodeWithText(chat).performTouchInput { swipeLeft() }
        // Lets the swipe settle before the action is looked up.
        compose.waitForIdle()
        compose.onNodeWithText(compose.text(action)).performClick()
    }

    private fun confirmDelete() {
        // Only the confirm button inside the dialog is matched.
        compose.onNode(hasText(compose.text(R.string.chatlist_delete_dialog_confirm)) and hasAnyAncestor(isDialog())).performClick()
    }

    /** Waits until [check] holds for the chat as the server lists it for [user] (null once it is gone). */
    private fun waitOnServer(user: ServerUser, chatId: String, check: (JSONObject?) -> Boolean) {
        // Fetches the whole list on every poll; firstOrNull gives null once the chat is gone.
        compose.waitUntil(10_000) {
            val chats = user.call("GET", "/chats").getJSONArray("items")
            check((0 until chats.length()).map { chats.getJSONObject(it) }.firstOrNull { it.getString("id") == chatId })
        }
    }
    private fun waitForFolders(user: ServerUser, check: (List<JSONObject>) -> Boolean) {
        compose.waitUntil(10_000) {
            val folders = user.call("GET", "/users/me/folders").getJSONArray("folders")
            // Sorted by order, so indexes follow folder order whatever order the server sends them
            // in.
            check((0 until folders.length()).map { folders.getJSONObject(it) }.sortedBy { it.getInt("order") })
        }
    }
}

/** The gallery's side of a picked photo: its name, size and type (the bytes are registered with the resolver). */
class PhotoProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("avatar.png", 8L)) }
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Used both for the test's photo URI and for registering the provider.
         */
        const val AUTHORITY = "app.elsalor.messenger.test.photos"
    }
}
