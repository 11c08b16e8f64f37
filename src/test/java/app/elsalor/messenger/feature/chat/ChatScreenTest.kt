package app.elsalor.messenger.feature.chat

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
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
        compose.onNodeWithText("Are we on for today?", substring = true).performTouchInput { longClick() }
        compose.onNode(hasText("Reply") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Reply to Peer").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Yes, 7 pm")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        assertEquals(listOf(listOf("Yes, 7 pm", "m1", null, null)), sent)
        compose.onNodeWithText("Reply to Peer").assertDoesNotExist()
    }
}
