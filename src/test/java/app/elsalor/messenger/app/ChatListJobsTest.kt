package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat-list jobs (issue 11), from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ChatListJobsTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun browseShowsChatsAndUpdatesLiveWithOnlineState() {
        val me = compose.signUpToChats()
        val bob = ChatPeer()
        try {
            val myId = runBlocking { bob.userId(me) }
            val chatId = runBlocking { bob.remote.createDirectChat(me) }
            runBlocking { bob.send(chatId, "first hello", myId) }
            compose.waitForText(bob.displayName)
            compose.waitForText("first hello")
            bob.connect()
            runBlocking { bob.send(chatId, "second hello", myId) }
            compose.waitForText("second hello")
            compose.onNodeWithText("2").assertExists()
        } finally {
            bob.release()
        }
    }
}
