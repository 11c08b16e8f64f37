/*
 * Drives ChatListScreen in a Robolectric activity to check that tapping a filter pill narrows the
 * shown chats, and that the long-press menu on a row reports a pin through onPinChat. The filter
 * state lives inside the composition, so a pill click re-renders the list without a view model.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    /**
     * Starts no activity of its own, so the test can build one with Robolectric and set the
     * content itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun filterPillsNarrowTheListAndTheMenuPinsAChat() {
        // Alice has no unread messages and Team has 3, so the Unread pill keeps only Team.
        val chats = listOf(
            ChatItem("d", "Alice", "see you", "12:00", 0, false, null),
            ChatItem("g", "Team", "build is green", "11:00", 3, false, "Bob", isGroup = true),
        )
        // Records every onPinChat call as a pair of chat id and pin flag.
        val pinned = mutableListOf<Pair<String, Boolean>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Remembered in the composition and updated by onFilterSelected, so a pill click
            // recomposes the screen with the new filter.
            var filter by remember { mutableStateOf(ChatListFilter.All) }
            ChatListScreen(
                state = ChatListUiState.Content(chats),
                onChatClick = {},
                onSearch = {},
                onRetry = {},
                onPinChat = { id, pin -> pinned += id to pin },
                chatFilter = filter,
                onFilterSelected = { filter = it },
            )
        }
        compose.onNodeWithText("Alice").assertExists()
        compose.onNodeWithText("Unread").performClick()
        // Alice's row is gone after the Unread pill is selected.
        compose.onNodeWithText("Alice").assertDoesNotExist()
        // The long press on Team's row opens its menu in a popup.
        compose.onNodeWithText("Team").performTouchInput { longClick() }
        // The menu entry, not the swipe action behind the row.
        compose.onNode(hasText("Pin") and hasAnyAncestor(isPopup())).performClick()
        // Exactly one pin request was made, for chat g with pin set to true.
        assertEquals(listOf("g" to true), pinned)
    }
}
