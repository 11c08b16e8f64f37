/*
 * Robolectric tests for content that other apps share into the messenger, delivered as ACTION_SEND
 * or ACTION_SEND_MULTIPLE intents. sharedFile writes each payload to a fresh temp directory and
 * passes it on as a file URI in EXTRA_STREAM. The first class starts the activity with a share
 * before anyone is signed in. After login it expects the chat picker, and the image should land in
 * bob's chat. The second class signs up first, then hands each share to the running activity
 * through StartedBy.deliver. It checks that the text went out encrypted and that two files arrived
 * as two media messages, in order.
 */
package app.elsalor.messenger.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A file another app offers to share (the OS hands its URI over in EXTRA_STREAM). */
private fun sharedFile(name: String, bytes: ByteArray): Uri =
    Uri.fromFile(File(Files.createTempDirectory("other-app").toFile(), name).apply { writeBytes(bytes) })

/**
 * Reads a chat's history as [user] sees it and returns the messages as a list of JSON objects.
 */
private fun messagesIn(user: ServerUser, chatId: String) =
    user.call("GET", "/chats/$chatId/messages").getJSONArray("messages").let { list -> (0 until list.length()).map(list::getJSONObject) }

/** An image shared from another app before sign-in waits for it, then goes to the picked chat. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    /**
     * These are built when the class is constructed, before the rule starts the activity, so the
     * chat exists before the share arrives.
     */
    private val alice = registerUser()
    private val bob = registerUser()
    private val chatId = bob.call("POST", "/chats/direct", JSONObject().put("userId", alice.id)).getString("chatId")

    @get:Rule
    val compose = appStartedBy {
        // A small byte payload shared under the image/png type.
        mainActivityIntent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, sharedFile("photo.png", byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)))
    }

    @Test
    fun imageSharedBeforeSignInGoesToThePickedChatAfterIt() {
        // logIn sets up the cloud password and waits for the chat list, and the pending share only
        // then opens the picker.
        compose.logIn(alice)
        compose.waitForText(compose.text(R.string.share_pick_chat_title))
        // onLast takes the picker's copy of bob's name, the sheet on top of the chat list.
        compose.onAllNodesWithText(bob.displayName).onLast().performClick()
        // waitRunning keeps the main looper turning, because this condition reads the server and
        // not the UI.
        compose.waitRunning { messagesIn(bob, chatId).any { !it.isNull("mediaUrl") } }
        // single() also asserts that the share produced exactly one message in a chat that was
        // empty before.
        val sent = messagesIn(bob, chatId).single()
        assertEquals(alice.id, sent.getString("senderId"))
        assertEquals("photo.png", sent.getString("mediaName"))
    }
}

/** Signed in: shared text and several shared files reach the running app and go to the picked chat. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoRunningAppJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    /**
     * appStartedBy is used here instead of createAndroidComposeRule, so that sendTo can deliver
     * further intents to the running activity.
     */
    @get:Rule
    val compose = appStartedBy { mainActivityIntent() }

    private fun sendTo(chatName: String, share: Intent) {
        compose.activityRule.deliver(share)
        compose.waitForText(compose.text(R.string.share_pick_chat_title))
        compose.onAllNodesWithText(chatName).onLast().performClick()
    }

    @Test
    fun sharedTextAndSeveralFilesGoToThePickedChat() {
        // signUp keeps the key pair on this device, so no cloud-password step follows.
        val me = compose.signUp()
        val peer = ThreadPeer.register()
        val myId = peer.findUserId(me)
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(myId) }
        // Waits until the chat the peer created shows up in the app's list.
        compose.waitForText(peer.username)

        // Text goes end-to-end encrypted: the peer reads it through its own keys.
        sendTo(peer.username, mainActivityIntent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        compose.waitRunning(30_000) { peer.rawMessages(chatId).any { it.getString("senderId") == myId } }
        // A non-blank "iv" on the stored message shows that the wire carries ciphertext.
        assertTrue(peer.rawMessages(chatId).single().optString("iv").isNotBlank())
        // The peer reads through repository(myId), decrypting with its own keys, up to 50 messages
        // with no paging cursors.
        assertEquals(listOf("look at this"), runBlocking { peer.repository(myId).getMessages(chatId, 50, null, null) }.map { it.text })

        val files = arrayListOf(sharedFile("a.pdf", "%PDF-1.4 a".toByteArray()), sharedFile("b.pdf", "%PDF-1.4 b".toByteArray()))
        sendTo(peer.username, mainActivityIntent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files))
        compose.waitRunning(30_000) { peer.rawMessages(chatId).count { !it.isNull("mediaUrl") } == 2 }
        // Filtering on mediaUrl leaves out the earlier text message. The names must come back in
        // the order the URIs were put into the extra.
        assertEquals(listOf("a.pdf", "b.pdf"), peer.rawMessages(chatId).filter { !it.isNull("mediaUrl") }.map { it.getString("mediaName") })
    }
}
