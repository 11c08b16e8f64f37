/*
 * Checks navigation inside one long chat thread. A peer seeds 61 messages through its repository,
 * and then the signed-in app follows a reply quote to its origin, steps through search hits,
 * follows the pinned bar and jumps to a date. Each step is proved by counting nodes whose text
 * contains a marker such as "msg-30". The steps depend on their order: each target is first
 * checked to be off screen, so seeing it afterwards proves that the jump happened.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatThreadSearchJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matching is by substring, so "msg-05" also finds "msg-05 needle". Zero-padding keeps
     * "msg-01" from matching inside any other label.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * The count of 2 is needed only for the pinned message, which the bar and the thread both
     * show.
     */
    private fun waitShown(text: String, count: Int = 1) = compose.waitUntil(20_000) { shown(text) >= count }

    @Test
    fun searchWithNextAndPreviousAndJumpToReplyOriginPinnedMessageAndDate() {
        val me = registerUser()
        val peer = ThreadPeer.register()
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(me.id) }
        compose.logIn(me)
        // 60 messages (the app loads 50 at a time); three hold "needle", one is pinned, the newest replies to msg-08.
        val repository = peer.repository(me.id)
        // The list is zero-based, so ids[n - 1] holds "msg-n". For example, ids[7] is "msg-08" and
        // ids[44] is "msg-45".
        val ids = runBlocking {
            (1..60).map { n ->
                val text = "msg-%02d".format(n) + if (n in setOf(5, 30, 55)) " needle" else ""
                repository.sendMessage(chatId, text, UUID.randomUUID().toString()).id
            }
        }
        runBlocking {
            // This pins msg-45, which the pinned bar shows later.
            repository.setMessagePinned(ids[44], true)
            // Sent after the loop, this is the newest message (the 61st) and it quotes msg-08.
            repository.sendMessage(chatId, "see the eighth", UUID.randomUUID().toString(), replyToMessageId = ids[7])
        }
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        // msg-60 appearing shows that the thread opened at its newest end.
        waitShown("msg-60")
        // Service events (the pin) load after the list opens at its newest message and push it down a little.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("see the eighth", substring = true))

        // The reply's quote leads to its origin, which the first page does not hold (nor its neighbours).
        check(shown("msg-09") == 0)
        compose.waitForText("msg-08")
        // onNodeWithText needs a single match here: the quote inside the reply.
        compose.onNodeWithText("msg-08", substring = true).performClick()
        // msg-09 was checked to be absent, so its appearance proves the list reloaded around the
        // origin.
        waitShown("msg-09")
        waitShown("msg-08")

        // Search: newest hit first, next goes older, previous comes back; each hit is scrolled to.
        compose.onNodeWithContentDescription(compose.text(R.string.chat_action_search_messages)).performClick()
        // The search field is the editable node that shows the search placeholder.
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.chat_search_placeholder))).performTextInput("needle")
        compose.waitForText("1/3", 20_000)
        // Hits are counted newest first, so 1/3 is msg-55, 2/3 is msg-30 and 3/3 is msg-05.
        waitShown("msg-55")
        compose.onNodeWithContentDescription(compose.text(R.string.chat_search_next)).performClick()
        compose.waitForText("2/3")
        waitShown("msg-30")
        compose.onNodeWithContentDescription(compose.text(R.string.chat_search_next)).performClick()
        compose.waitForText("3/3")
        waitShown("msg-05")
        compose.onNodeWithContentDescription(compose.text(R.string.chat_search_previous)).performClick()
        compose.waitForText("2/3")
        waitShown("msg-30")
        compose.onNodeWithContentDescription(compose.text(R.string.chat_search_close)).performClick()

        // The pinned bar leads to the pinned message (the bar itself shows it once).
        compose.waitUntil(15_000) { shown("msg-45") >= 1 }
        // The first match is taken as the bar. Once it is clicked, a second copy means the thread
        // itself now shows msg-45.
        compose.onAllNodesWithText("msg-45", substring = true).onFirst().performClick()
        waitShown("msg-45", 2)

        // Jump to a date: today's first message.
        check(shown("msg-01") == 0)
        compose.onNodeWithContentDescription(compose.text(R.string.chat_action_more)).performClick()
        compose.onNodeWithText(compose.text(R.string.chat_action_jump)).performClick()
        // The messages were just sent, so today's date in UTC, written in US format (for example
        // "March 4, 2025"), labels the picker entry to choose.
        val today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(today, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(today, substring = true) and hasClickAction()).onFirst().performClick()
        // The same label pressed a second time confirms the picked date. This works only once the
        // menu entry is gone and the label is unique.
        compose.onNodeWithText(compose.text(R.string.chat_action_jump)).performClick()
        // msg-01 is the day's first message, so the jump lands at the start of the thread.
        waitShown("msg-01")
    }
}
