package app.elsalor.messenger.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sending and changing messages in a direct chat, checked on the other side. The app talks to the replacement
 * server through a relay that answers 503 while [ServerRelay.up] is false (the server "down"), and holds older
 * pages of history until [olderPages] lets them through (a slow network).
 */
@RunWith(RobolectricTestRunner::class)
class ChatThreadMessagesJobTest {
    private val olderPages = CountDownLatch(1)
    private val relay = ServerRelay {
        !it.requestURI.path.endsWith("/messages") || "before=" !in it.requestURI.rawQuery.orEmpty() || olderPages.await(20, TimeUnit.SECONDS)
    }

    init {
        SoftwareAndroidKeyStore.install()
        allowPatchRequests()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreServer() {
        olderPages.countDown()
        relay.stop()
    }

    private fun composer() = compose.onNode(hasSetTextAction())

    private fun send(text: String) {
        composer().performTextInput(text)
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_send)).performClick()
    }

    /** Long-presses the message (again while the list is still settling) and picks [action] from its menu. */
    private fun menu(text: String, action: Int, first: Boolean = true) {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(compose.text(action)).fetchSemanticsNodes().isNotEmpty().also { open ->
                val nodes = compose.onAllNodesWithText(text, substring = true)
                // The row may be recomposed away between finding and pressing it; the next round tries again.
                if (!open && nodes.fetchSemanticsNodes().isNotEmpty()) runCatching { (if (first) nodes.onFirst() else nodes.onLast()).performTouchInput { longClick() } }
            }
        }
        compose.onNodeWithText(compose.text(action)).performClick()
    }

    /** Waits until the other side's view of the chat (decrypted through its own keys) passes [check]. */
    private fun ThreadPeer.sees(myId: String, chatId: String, check: (List<ChatMessage>) -> Boolean) {
        val repository = repository(myId)
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            runBlocking { check(repository.getMessagePage(chatId).messages) }
        }
    }

    /** A second user with a direct chat to [me], made before [me] signs in so the chat list holds it. */
    private fun chatWith(me: ServerUser): Pair<ThreadPeer, String> {
        val peer = ThreadPeer.register()
        return peer to runBlocking { peer.remote.createDirectChatWithUser(me.id) }
    }

    @Test
    fun sendReplyEditPinReactForwardAndDeleteMessages() {
        val me = registerUser()
        val (peer, chatId) = chatWith(me)
        val (other, otherChatId) = chatWith(me)
        compose.logIn(me)
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        // An empty message is not sent: blank text offers no send button.
        composer().performTextInput("   ")
        compose.waitForIdle()
        check(compose.onAllNodesWithContentDescription(compose.text(R.string.ds_composer_send)).fetchSemanticsNodes().isEmpty())
        composer().performTextReplacement("")

        send("alpha one")
        peer.sees(me.id, chatId) { list -> list.any { it.text == "alpha one" } }
        val alpha = runBlocking { peer.repository(me.id).getMessagePage(chatId).messages.first { it.text == "alpha one" } }

        menu("alpha one", R.string.chat_action_reply)
        compose.waitForText(compose.text(R.string.chat_reply_to, ""))
        send("bravo two")
        peer.sees(me.id, chatId) { list -> list.any { it.text == "bravo two" && it.replyToMessageId == alpha.id } }

        menu("bravo two", R.string.chat_action_edit)
        compose.waitForText(compose.text(R.string.chat_editing_title))
        composer().performTextReplacement("charlie three")
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_send)).performClick()
        peer.sees(me.id, chatId) { list -> list.any { it.text == "charlie three" && it.isEdited } && list.none { it.text == "bravo two" } }

        // Pinning shows the pinned bar above the list; unpinning takes it away.
        menu("charlie three", R.string.chat_action_pin)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("charlie three", substring = true).fetchSemanticsNodes().size == 2 }
        peer.sees(me.id, chatId) { runBlocking { peer.repository(me.id).getPinnedMessages(chatId) }.any { it.text == "charlie three" } }
        menu("charlie three", R.string.chat_action_unpin, first = false)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("charlie three", substring = true).fetchSemanticsNodes().size == 1 }
        peer.sees(me.id, chatId) { runBlocking { peer.repository(me.id).getPinnedMessages(chatId) }.isEmpty() }

        // React, then change the reaction: the chip takes 👍 away, the menu puts ❤️ on.
        compose.onAllNodesWithText("alpha one", substring = true).onFirst().performTouchInput { longClick() }
        compose.waitForText("👍")
        compose.onNodeWithText("👍").performClick()
        peer.sees(me.id, chatId) { list -> list.first { it.id == alpha.id }.reactions.map { it.emoji } == listOf("👍") }
        compose.onNodeWithText("👍", substring = true).performClick()
        compose.onAllNodesWithText("alpha one", substring = true).onFirst().performTouchInput { longClick() }
        compose.waitForText("❤️")
        compose.onNodeWithText("❤️").performClick()
        peer.sees(me.id, chatId) { list -> list.first { it.id == alpha.id }.reactions.map { it.emoji } == listOf("❤️") }

        menu("alpha one", R.string.chat_action_forward)
        compose.waitForText(other.username)
        compose.onAllNodesWithText(other.username).onLast().performClick()
        other.sees(me.id, otherChatId) { list -> list.any { "alpha one" in it.text } }

        // Delete one message, then two selected together.
        menu("charlie three", R.string.chat_action_delete)
        compose.waitForText(compose.text(R.string.chat_delete_message_title))
        compose.onAllNodesWithText(compose.text(R.string.chat_action_delete)).onLast().performClick()
        peer.sees(me.id, chatId) { list -> list.none { it.text == "charlie three" } }
        send("delta four")
        send("echo five")
        peer.sees(me.id, chatId) { list -> list.count { it.text == "delta four" || it.text == "echo five" } == 2 }
        menu("delta four", R.string.selection_select)
        compose.onNodeWithText("echo five", substring = true).performClick()
        compose.waitForText(compose.text(R.string.selection_delete_count, 2))
        compose.onNodeWithText(compose.text(R.string.selection_delete_count, 2)).performClick()
        peer.sees(me.id, chatId) { list -> list.none { it.text == "delta four" || it.text == "echo five" } && list.any { it.text == "alpha one" } }
    }

    @Test
    fun aMessageSentWhileTheServerIsDownWaitsInTheOutboxAndGoesOnceItIsBack() {
        val me = registerUser()
        val (peer, chatId) = chatWith(me)
        compose.logIn(me)
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        relay.up = false
        send("foxtrot six")
        compose.waitForText(compose.text(R.string.chat_outbox_failed), 20_000)
        relay.up = true
        compose.onNodeWithContentDescription(compose.text(R.string.chat_action_retry)).performClick()
        peer.sees(me.id, chatId) { list -> list.any { it.text == "foxtrot six" } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.chat_outbox_failed)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theReaderWhoStaysAtTheTopGetsTheWholeHistory() {
        val me = registerUser()
        val (peer, chatId) = chatWith(me)
        compose.logIn(me)
        compose.waitForText(peer.username)
        val repository = peer.repository(me.id)
        runBlocking { (1..90).forEach { repository.sendMessage(chatId, "old $it", UUID.randomUUID().toString()) } }
        compose.onNodeWithText(peer.username).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("old 90")

        // The first page holds the newest 50 messages, an older page 30. The reader scrolls up until the first older
        // page's spinner tops the list and stays there; when that page comes in, the last one is asked for unbidden.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
        }
        olderPages.countDown()
        compose.waitForText("old 1 ", 20_000)
    }
}
