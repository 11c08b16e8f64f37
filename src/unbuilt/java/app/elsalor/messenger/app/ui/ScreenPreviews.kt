/*
 * Builds fixed sample chats and messages and renders the chat list and chat screens with them for
 * Compose tooling previews. Each screen has one internal content function that wraps it in a
 * full-size Surface. Two @Preview functions call that content inside ElsalorTheme, one with
 * darkTheme false and one with true, so each light and dark pair differs only in theme. Every
 * callback passed to the screens is an empty lambda, so taps in a preview do nothing.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import app.elsalor.messenger.core.designsystem.component.ElsalorBubbleStyle
import app.elsalor.messenger.core.designsystem.component.MessageStatus
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme

/** Static mock chats for the chat-list preview. */
internal val previewChats: List<ChatRow> = listOf(
    ChatRow("Alice", "Hey, are you coming tonight?", "2 min", 3, isOnline = true),
    ChatRow("Team Android", "Build passed ✓", "Yesterday", unreadCount = 0, isOnline = false),
    ChatRow("Bob", "Thanks!", "Monday", unreadCount = 1, isOnline = false),
    ChatRow("Carol", "See you at the standup!", "Tuesday", unreadCount = 0, isOnline = true),
    ChatRow("Design Sync", "New Figma link shared", "Wed", 7, isOnline = false),
    ChatRow("Eve", "Let me know when you're free.", "Thu", 0, isOnline = true),
)

/** Static mock conversation for the chat-screen preview. */
internal val previewMessages: List<BubbleRow> = listOf(
    BubbleRow("Hey everyone! Ready for the sprint review?", ElsalorBubbleStyle.Incoming, "10:00", "Alice"),
    BubbleRow("Almost! Just finishing up the last PR.", ElsalorBubbleStyle.Incoming, "10:01", "Bob"),
    BubbleRow("Same here, working on the chat model.", ElsalorBubbleStyle.Outgoing, "10:02", status = MessageStatus.Read),
    BubbleRow("The designs look solid 👌", ElsalorBubbleStyle.Incoming, "10:05", "Alice"),
    BubbleRow("Agreed. Almost done with the preview data.", ElsalorBubbleStyle.Outgoing, "10:06", status = MessageStatus.Delivered),
    BubbleRow("Sweet. Tag me in the PR when it's up.", ElsalorBubbleStyle.Incoming, "10:09", "Bob"),
    BubbleRow("Will do 👍", ElsalorBubbleStyle.Outgoing, "10:10", status = MessageStatus.Sent),
)

@Composable
internal fun ChatListPreviewContent() {
    Surface(modifier = Modifier.fillMaxSize()) {
        // canCreateGroup is true so the preview renders the list with group creation allowed;
        // onGroups, like the other handlers, does nothing.
        ChatListContent(
            rows = previewChats, onChatClick = {}, onNewChat = {}, onSettings = {},
            canCreateGroup = true, onGroups = {},
        )
    }
}

/**
 * The name strings label each preview in the tooling pane, and showBackground draws a background
 * behind the rendered content.
 */
@Preview(name = "Chat list — light", showBackground = true)
@Composable
private fun ChatListLightPreview() {
    ElsalorTheme(darkTheme = false) { ChatListPreviewContent() }
}

@Preview(name = "Chat list — dark", showBackground = true)
@Composable
private fun ChatListDarkPreview() {
    ElsalorTheme(darkTheme = true) { ChatListPreviewContent() }
}

@Composable
internal fun ChatPreviewContent() {
    Surface(modifier = Modifier.fillMaxSize()) {
        // isGroup is true to match previewMessages, where incoming rows carry a sender name and
        // outgoing rows carry a delivery status instead. The subtitle is null and the draft is an
        // empty string, so the preview starts with nothing typed.
        ChatContent(
            title = "General Chat (Mock)", subtitle = null, messages = previewMessages,
            draft = "", onDraftChange = {}, onSend = {}, onBack = {},
            isGroup = true, onSummary = {},
        )
    }
}

@Preview(name = "Chat — light", showBackground = true)
@Composable
private fun ChatLightPreview() {
    ElsalorTheme(darkTheme = false) { ChatPreviewContent() }
}

@Preview(name = "Chat — dark", showBackground = true)
@Composable
private fun ChatDarkPreview() {
    ElsalorTheme(darkTheme = true) { ChatPreviewContent() }
}
