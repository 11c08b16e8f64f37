/*
 * Checks that opening a direct chat pages in its whole history, sends a read receipt, and shows
 * live typing and new messages. A second user seeds 60 messages before the chat is opened, and
 * listens on its own realtime socket. The test scrolls to the top until the oldest message shows,
 * then waits for the read event, scrolls back down for typing and a live message. It ends by
 * checking that the stored text is ciphertext. The socket is released in finally so a failed step
 * does not leave it open.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatThreadOpenJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opt-in required by GlobalScope.async below.
     */
    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun openChatPagesHistoryShowsLiveMessagesTypingAndReadStateEncrypted() {
        val me = compose.signUp()
        val peer = ThreadPeer.register()
        // The peer looks up the id of the user who signed up through the UI.
        val myId = peer.findUserId(me)
        val repository = peer.repository(myId)
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(myId) }
        // Each message gets a fresh random client id.
        runBlocking { (1..60).forEach { repository.sendMessage(chatId, "old $it", UUID.randomUUID().toString()) } }
        val socket = peer.socket()
        try {
            // UNDISPATCHED starts collecting at once on this thread, so the subscription exists
            // before the chat is opened and the read event cannot slip by.
            val read = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) {
                socket.events.filterIsInstance<RealtimeEvent.MessagesRead>().first { it.chatId == chatId }
            }
            compose.waitForText(peer.displayName)
            compose.onNodeWithText(peer.displayName).performClick()
            compose.waitForText("old 60")
            // The first page holds the newest messages; scrolling to the top pages the oldest ones in.
            compose.waitUntil(20_000) {
                // Scrolling to index 0 is repeated on every poll, because each loaded page pushes
                // the top down again.
                compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
                // The trailing space keeps "old 10" to "old 19" from matching, so only the very
                // first message counts.
                compose.onAllNodesWithText("old 1 ", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // Seeing the peer's messages marks them read for the peer.
            compose.waitUntil(15_000) { read.isCompleted }

            // Back to the newest message so the typing status and the live message show.
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("old 60", substring = true))
            // Emits a typing event as the peer, naming its user.
            socket.emit("typing:start", JSONObject().put("chatId", chatId).put("userName", peer.username))
            compose.waitForText(compose.text(R.string.chat_status_typing))
            runBlocking { repository.sendMessage(chatId, "live hello", UUID.randomUUID().toString()) }
            compose.waitForText("live hello")

            // On the wire the text is ciphertext; the app shows it decrypted.
            val wire = peer.rawMessages(chatId).last()
            // A non-blank iv on the stored message shows it was sent encrypted.
            assertTrue(wire.optString("iv").isNotBlank())
            assertNotEquals("live hello", wire.optString("text"))
        } finally {
            socket.release()
        }
    }
}
