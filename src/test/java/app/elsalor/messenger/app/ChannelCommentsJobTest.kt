/*
 * Checks a channel owner's handling of comments, from the UI through to the server. One test
 * writes a comment with an attached file, then downloads, edits and deletes it. The other bans a
 * commenter from the comment's menu with an end date, lifts the ban, then bans the same user
 * forever from the ban list's search. Both start from channelWithBobsComment, which builds
 * everything over the API and leaves Alice on the post's comments. Each step is then confirmed by
 * polling the server on the path it returns.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChannelCommentsJobTest {
    /**
     * Runs before the rule property below is built, so allowPatchRequests is called before the
     * activity starts.
     */
    init {
        SoftwareAndroidKeyStore.install()
        allowPatchRequests()
    }

    // Effects resume on the main thread, as on a device (toasts need its looper), not on the IO threads of their requests.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Opens the menu of the comment showing [text] and picks [action]. */
    private fun commentAction(text: String, action: Int) {
        // besideText gives null until the comment and its more button are on screen, hence the
        // wait before the tap.
        val more = hasContentDescription(compose.text(R.string.chat_action_more))
        compose.waitUntil(15_000) { compose.besideText(text, more) != null }
        compose.besideText(text, more)!!.performClick()
        compose.click(compose.text(action))
    }

    /** Alice's channel with Bob's comment under its post; Alice signs in and opens the post's comments. */
    private fun channelWithBobsComment(): Triple<ServerUser, ServerUser, String> {
        val alice = registerUser()
        val bob = registerUser()
        val channelId = alice.call("POST", "/channels", JSONObject().put("name", "News")).getString("chatId")
        bob.call("POST", "/channels/$channelId/subscribe", JSONObject())
        val postId = alice.call("POST", "/chats/$channelId/messages", JSONObject().put("text", "First post")).getString("id")
        bob.call("POST", "/channels/$channelId/posts/$postId/comments", JSONObject().put("text", "bob says hi"))
        compose.logIn(alice)
        compose.waitForText("News")
        compose.onNodeWithText("News").performClick()
        // Opens the comments through their counter. The text comes from the plural resource for
        // one comment, so it matches the shown wording exactly.
        compose.click(compose.activity.resources.getQuantityString(R.plurals.chat_comments_count, 1, 1))
        compose.waitForText("bob says hi")
        // The comments path is returned so tests can poll it and build the channel's bans path
        // from it.
        return Triple(alice, bob, "/channels/$channelId/posts/$postId/comments")
    }

    @Test
    fun ownerWritesEditsDownloadsAndDeletesACommentWithAFile() {
        val (alice, _, path) = channelWithBobsComment()
        fun comments() = alice.call("GET", path).getJSONArray("comments")

        // The composer is matched as the text field showing the comment hint.
        val composer = hasSetTextAction() and hasText(compose.text(R.string.chat_action_comment))
        val send = hasContentDescription(compose.text(R.string.attachment_send))
        // The attach button is taken as the last clickable sibling of the composer other than
        // Send, so it depends on the order of that row.
        compose.onAllNodes(hasClickAction() and hasAnySibling(composer) and !send).onLast().performClick()
        compose.click("Файл")
        compose.pickFile("notes.txt", "hello".toByteArray())
        compose.waitForText("notes.txt")
        compose.onNode(composer).performTextReplacement("alice notes")
        compose.onNodeWithContentDescription(compose.text(R.string.attachment_send)).performClick()
        // Index 1 is used because Bob's comment comes first. The upload must be stored under
        // /uploads/ with the picked file's name.
        compose.serverHas { comments().getJSONObject(1).let { it.getString("text") == "alice notes" && it.getString("mediaName") == "notes.txt" && it.getString("mediaUrl").startsWith("/uploads/") } }

        commentAction("alice notes", R.string.chat_action_download)
        // The download is confirmed only by the text of the latest toast.
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Скачивание завершено" }
        commentAction("alice notes", R.string.chat_action_edit)
        compose.onNode(hasSetTextAction() and hasText("alice notes")).performTextReplacement("alice edited")
        compose.onNodeWithContentDescription(compose.text(R.string.attachment_send)).performClick()
        compose.serverHas { comments().toString().contains("alice edited") }
        compose.waitForText("alice edited")
        commentAction("alice edited", R.string.chat_action_delete)
        // Only Bob's comment remains.
        compose.serverHas { comments().length() == 1 }
    }

    @Test
    fun ownerBansACommenterForAWeekAndForGoodAndLiftsTheBan() {
        val (alice, bob, path) = channelWithBobsComment()
        // Example: "/channels/c1/posts/p1/comments" gives "/channels/c1/comment-bans".
        fun bans() = alice.call("GET", path.substringBefore("/posts/") + "/comment-bans").getJSONArray("bans")

        commentAction("bob says hi", R.string.chat_action_block)
        compose.click(compose.text(R.string.group_manage_ban_submit))
        // Submitting the form as it opens gives a ban with an end time, so bannedUntil is
        // non-null.
        compose.serverHas { bans().length() == 1 && !bans().getJSONObject(0).isNull("bannedUntil") }
        compose.click(compose.text(R.string.group_manage_unban))
        // After the first Unban tap, a second Unban label must appear before Unban is tapped
        // again.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.group_manage_unban)).fetchSemanticsNodes().size > 1 }
        compose.click(compose.text(R.string.group_manage_unban))
        compose.serverHas { bans().length() == 0 }

        compose.click(compose.text(R.string.group_manage_ban_new))
        compose.typeInto(compose.text(R.string.group_manage_ban_search), bob.username)
        // Bob's name must be on at least two nodes before it is tapped.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(bob.displayName).fetchSemanticsNodes().size > 1 }
        compose.click(bob.displayName)
        compose.waitForText("@${bob.username}")
        // The selectable control beside the forever label is chosen.
        compose.besideText(compose.text(R.string.group_manage_ban_forever), isSelectable())!!.performClick()
        compose.click(compose.text(R.string.group_manage_ban_submit))
        // A null bannedUntil marks the permanent ban.
        compose.serverHas { bans().length() == 1 && bans().getJSONObject(0).isNull("bannedUntil") }
    }
}
