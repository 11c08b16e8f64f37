/*
 * Compose UI tests for the chat screen and the channel comments sheet, plus a direct call to
 * sendChannelComment. They check that a reply sends the replied message's id, that a comment send
 * reports the post's new comment count, and that a reload failing after a send still shows the
 * list the send returned.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun replyingToAMessageSendsTheTextWithItsId() {
        val now = System.currentTimeMillis()
        val messages = listOf(
            ChatMessage("m1", null, "peer", "Peer", "Are we on for today?", now - 60_000, MessageStatus.Read, false),
            ChatMessage("m2", null, "me", "Me", "Let me check", now - 30_000, MessageStatus.Sent, true),
        )
        // Each submission records its text, reply id, edit id and the fourth argument, in that
        // order.
        val sent = mutableListOf<List<String?>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ChatScreen(
                title = "Peer",
                state = ChatThreadUiState.Content(messages),
                threadId = "t",
                currentUserId = "me",
                onSubmitText = { text, replyTo, editId, at -> sent += listOf(text, replyTo, editId, at); true },
            )
        }
        // A long press opens the message's action menu.
        compose.onNodeWithText("Are we on for today?", substring = true).performTouchInput { longClick() }
        // The match is limited to the popup, so "Reply" text elsewhere on screen cannot be clicked
        // by mistake.
        compose.onNode(hasText("Reply") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Reply to Peer").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Yes, 7 pm")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        // Only the reply id is set; there is no edit id or fourth value.
        assertEquals(listOf(listOf("Yes, 7 pm", "m1", null, null)), sent)
        // The reply banner is closed once the send goes through.
        compose.onNodeWithText("Reply to Peer").assertDoesNotExist()
    }

    private fun comment(id: String, text: String, mine: Boolean = false) = ChannelComment(
        id, "ch", "p1", if (mine) "me" else "u1", "user", MessageContentType.Text, text, null, null, null, null,
        "2026-03-01T10:00:00Z", false, if (mine) "Me" else "Ann", null, mine,
    )

    @Test
    fun commentingOnAPostSendsReloadsAndReportsTheNewCount() {
        val post = ChatMessage("p1", null, "ch", "Channel", "Release notes", System.currentTimeMillis(), MessageStatus.Sent, false, commentCount = 1)
        // Acts as the server's comment list, which sends append to and reloads read from.
        var stored = listOf(comment("c1", "First!"))
        var reloadFails = false
        val counts = mutableListOf<Pair<String, Int>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ChannelCommentsSheet(
                post = post,
                canManage = false,
                onDismiss = {},
                onGetComments = { if (reloadFails) throw IOException("offline") else ChannelCommentsResult(stored, stored.size) },
                onSendComment = { _, text, media, _, _ ->
                    check(media == null)
                    stored = stored + comment("c${stored.size + 1}", text.orEmpty(), mine = true)
                    ChannelCommentsResult(stored, stored.size)
                },
                onDeleteComment = { _, _ -> error("not used") },
                uploadAttachment = { _, _, _ -> error("not used") },
                onCommentCountChanged = { id, count -> counts += id to count },
            )
        }
        compose.onNodeWithText("First!", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("  Looks good ")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(5_000) { counts.lastOrNull() == ("p1" to 2) }
        compose.onNodeWithText("Looks good", substring = true).assertExists()
        // Opening the sheet reports the loaded count of 1, then the send reports 2.
        assertEquals(listOf("p1" to 1, "p1" to 2), counts)

        // A reload that fails after the send shows the list the send returned and clears the composer.
        reloadFails = true
        compose.onNode(hasSetTextAction()).performTextInput("Ship it")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(5_000) { counts.lastOrNull() == ("p1" to 3) }
        compose.onNodeWithText("Ship it", substring = true).assertExists()
        // The composer no longer holds the sent text.
        compose.onNode(hasSetTextAction() and hasText("Ship it")).assertDoesNotExist()
    }

    @Test
    fun anAttachmentCommentIsShownWhenTheReloadAfterItsSendFails() = runBlocking {
        val post = ChatMessage("p1", null, "ch", "Channel", "Release notes", System.currentTimeMillis(), MessageStatus.Sent, false, commentCount = 0)
        val sent = listOf(comment("c1", "Photo", mine = true))
        val isSending = mutableStateOf(false)
        val comments = mutableStateOf(emptyList<ChannelComment>())
        val pending = mutableStateOf<AttachmentSelection?>(AttachmentSelection(Uri.parse("file:///photo.png"), "image/png", "photo.png"))
        val counts = mutableListOf<Pair<String, Int>>()
        sendChannelComment(
            isSending, mutableStateOf(false), mutableFloatStateOf(0f), mutableStateOf(null), { _, _, _ -> "/uploads/photo.png" },
            pending.value!!, { _, _, _, _, _ -> ChannelCommentsResult(sent, 1) }, post, "Photo",
            { throw IOException("offline") }, { id, count -> counts += id to count }, comments, mutableStateOf("Photo"),
            mutableStateOf(null), pending,
        )
        // The list comes from the send's result, because the reload failed.
        assertEquals(sent, comments.value)
        assertEquals(listOf("p1" to 1), counts)
        // The pending attachment is cleared, and the sending flag is reset, despite the failed
        // reload.
        assertEquals(null, pending.value)
        assertEquals(false, isSending.value)
    }
}
