/*
 * Runs the app under Robolectric against the server to check one direct chat's profile screen from
 * the receiving side. The sender seeds the chat through the API before the viewer logs in: a text
 * holding a link, three media messages and a pinned text. The viewer then opens the chat, taps the
 * title into the profile and walks its shared-content tabs. From the link's menu it copies the
 * link and checks the clipboard, then blocks and unblocks, confirming each change on the server.
 * Last, it opens the pinned message from the profile.
 */
package app.elsalor.messenger.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatProfileJobTest {
    /**
     * Kotlin runs this block before the property initializer below, so the software key store is
     * in place before the rule is created.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the node whose text equals the title exactly; it fails if no node or more than one
     * node matches.
     */
    private fun tab(title: String) = compose.onNodeWithText(title).performClick()

    @Test
    fun profileListsSharedContentGoesToAMessageCopiesALinkAndBlocks() {
        val alice = registerUser()
        val bob = registerUser()
        // Bob creates the direct chat with Alice, so it is already in her chat list when she logs
        // in.
        val chatId = bob.call("POST", "/chats/direct", JSONObject().put("userId", alice.id)).getString("chatId")
        fun post(body: JSONObject) = bob.call("POST", "/chats/$chatId/messages", body).getString("id")
        // Builds a media message body; mediaName is the text each profile tab is expected to show.
        fun media(name: String, type: String) = JSONObject().put("mediaUrl", "/uploads/x$name/$name").put("mediaType", type).put("mediaName", name)
        post(JSONObject().put("text", "spec at https://example.com/spec"))
        post(media("photo.png", "image/png"))
        post(media("spec.pdf", "application/pdf"))
        post(media("note.ogg", "audio/ogg"))
        val pinned = post(JSONObject().put("text", "pinned note"))
        // Pins the last text, which later lets the pinned tab lead back into the chat.
        bob.call("PUT", "/messages/$pinned/pin", JSONObject().put("isPinned", true))

        compose.logIn(alice)
        compose.waitForText(bob.displayName)
        compose.onNodeWithText(bob.displayName).performClick()
        compose.waitForText("pinned note")
        // With the chat open, its top bar also shows Bob's name; the first match is tapped to open
        // the profile.
        compose.onAllNodesWithText(bob.displayName).onFirst().performClick()

        // The test expects the image's name on the tab the profile opens on.
        compose.waitForText("photo.png")
        tab("Файлы")
        compose.waitForText("spec.pdf")
        tab("Аудио")
        compose.waitForText("note.ogg")
        tab("Ссылки")
        compose.waitForText("https://example.com/spec")
        // The link's own menu, below the top bar's (which opens the chat wallpaper).
        val more = hasContentDescription(compose.text(R.string.chat_action_more)) and hasClickAction()
        // Of all clickable nodes with this description, the one whose bounds start lowest on
        // screen is taken as the link's menu.
        val linkMenu = compose.onAllNodes(more).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }.id
        // Matching on the node id narrows the query to that single node, as onNode requires.
        compose.onNode(more and SemanticsMatcher("node $linkMenu") { it.id == linkMenu }).performClick()
        compose.onNodeWithText(compose.text(R.string.chat_action_copy_link)).performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.com/spec", clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        compose.onNodeWithText(compose.text(R.string.chat_action_block)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.chat_action_unblock)).fetchSemanticsNodes().isNotEmpty() }
        // The UI switching to unblock is not enough: Alice's own API must also report Bob blocked.
        compose.waitUntil(10_000) { alice.call("GET", "/users/${bob.id}/block").getBoolean("isBlocked") }
        compose.onNodeWithText(compose.text(R.string.chat_action_unblock)).performClick()
        compose.waitForText(compose.text(R.string.chat_action_block))
        compose.waitUntil(10_000) { !alice.call("GET", "/users/${bob.id}/block").getBoolean("isBlocked") }

        tab("Закреплённые")
        compose.waitForText("pinned note")
        // substring is needed because the row's text holds more than the message.
        compose.onNodeWithText("pinned note", substring = true).performClick()
        // The tab label vanishing means the profile has closed and the chat is showing again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Закреплённые").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("pinned note")
    }
}
