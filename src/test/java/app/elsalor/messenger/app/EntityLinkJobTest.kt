/*
 * Tests entity links end to end. In the first test the app starts on a user link before sign-in:
 * sign-up leads to that user's link screen, and an invite link tapped inside a received message is
 * caught as a started intent and handed back to MainActivity. In the second test the signed-in app
 * receives links for a channel, a chat, a revoked invite and a personal call link, each delivered
 * as a new intent. Each outcome is checked in the UI and, where it changes server state, by
 * reading that state back through REST calls.
 */
package app.elsalor.messenger.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Entity links from other apps, and from inside a message, open their screens in the app. */
@RunWith(RobolectricTestRunner::class)
class EntityLinkJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    // Bob writes as his app would, encrypted for the reader: a direct chat whose peer is known shows no plain text.
    private val peer = ThreadPeer.register()
    /**
     * This wraps the peer's own id and token, so REST calls made through bob act as the same
     * account that sends the encrypted message.
     */
    private val bob = ServerUser(peer.id, peer.username, peer.token)

    @get:Rule
    val compose = appStartedBy { mainActivityIntent(Intent.ACTION_VIEW).setData(Uri.parse("elsalor://u/@${bob.username}")) }

    /**
     * Turns the "items" array of GET /chats into a list of objects.
     */
    private fun chatsOf(user: ServerUser) = user.call("GET", "/chats").getJSONArray("items").let { items -> (0 until items.length()).map(items::getJSONObject) }

    @Test
    fun userLinkWaitsForSignInAndALinkInAMessageOpensInTheApp() {
        // The link came before sign-in: the sign-in screen first, then (not the chat list) the link's screen.
        compose.waitForText(compose.text(R.string.auth_tab_sign_up))
        compose.onNodeWithText(compose.text(R.string.auth_tab_sign_up)).performClick()
        // A fresh username, which also serves as the display name and the email prefix.
        val me = uniqueUsername()
        compose.typeInto(compose.text(R.string.auth_field_username), me)
        compose.typeInto(compose.text(R.string.auth_field_display_name), me)
        compose.typeInto(compose.text(R.string.auth_field_email), "$me@example.com")
        compose.typeInto(compose.text(R.string.auth_field_password), "correct horse 42")
        compose.onNodeWithText(compose.text(R.string.auth_action_create_account)).performClick()
        // The write button appears only once sign-up has finished and the link screen is up, hence
        // the longer wait.
        compose.waitForText(compose.text(R.string.link_write), 20_000)
        // The peer's display name shows the link resolved to the right user.
        compose.onNodeWithText(peer.displayName).assertExists()
        compose.onNodeWithText(compose.text(R.string.link_write)).performClick()
        // Tapping write creates the direct chat on the server. The test waits until bob's account
        // lists it.
        compose.waitRunning { chatsOf(bob).isNotEmpty() }
        // single() holds because bob has no other chat yet; the group is created afterwards.
        val directChatId = chatsOf(bob).single().getString("id")

        // Bob sends a group invite link in that chat; tapping it opens the group's link screen in the app.
        val groupName = "Hikers " + uniqueUsername("g")
        val groupId = bob.call("POST", "/groups", JSONObject().put("name", groupName)).getString("chatId")
        val token = bob.call("POST", "/groups/$groupId/invite-link").getString("token")
        runBlocking { peer.send(directChatId, "come along elsalor://join/$token", peer.findUserId(me)) }
        // The message is read from the chat's history: back to the chat list, then into the chat again.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(peer.displayName)
        compose.onAllNodesWithText(peer.displayName).onFirst().performClick()
        compose.waitForText("come along", 30_000)
        // The unmerged tree reaches the text node that carries the link annotation inside the
        // message bubble.
        compose.onAllNodesWithText("come along", substring = true, useUnmergedTree = true).onFirst().performFirstLinkClick()
        // Robolectric records the started activity instead of launching it. The test checks that
        // it targets MainActivity and then delivers it to the running activity.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        compose.activityRule.deliver(opened)
        compose.waitForText(groupName)
        compose.onNodeWithText(compose.text(R.string.link_join)).performClick()
        // A members count of 2 means bob plus the newly joined user.
        compose.waitRunning { chatsOf(bob).first { it.getString("id") == groupId }.getInt("membersCount") == 2 }
        // The join button disappearing shows that the screen took in the membership.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(compose.text(R.string.link_join)).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(groupName)
    }
}

/** The other link kinds: links reaching the running, signed-in app through onNewIntent (singleTop). */
@RunWith(RobolectricTestRunner::class)
class EntityLinkKindsJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = appStartedBy { mainActivityIntent() }

    /**
     * Every link reaches the already running activity as a new VIEW intent.
     */
    private fun open(link: String) = compose.activityRule.deliver(mainActivityIntent(Intent.ACTION_VIEW).setData(Uri.parse(link)))

    /**
     * Looks up the chat in the owner's chat list and returns its members count. This fails if the
     * chat is not listed.
     */
    private fun membersOf(owner: ServerUser, chatId: String) =
        owner.call("GET", "/chats").getJSONArray("items").let { items -> (0 until items.length()).map(items::getJSONObject) }
            .first { it.getString("id") == chatId }.getInt("membersCount")

    @Test
    fun channelChatRevokedAndCallLinksOpenTheirScreens() {
        // signUp returns the username that bob uses below to open a direct chat.
        val me = compose.signUp()
        val bob = registerUser()

        val channel = uniqueUsername("news")
        val channelId = bob.call("POST", "/channels", JSONObject().put("name", "Daily $channel").put("username", channel)).getString("chatId")
        // The channel is reached through its https link by username, not by its id.
        open("https://messenger.example/c/$channel")
        compose.waitForText("Daily $channel")
        compose.onNodeWithText(compose.text(R.string.link_join)).performClick()
        compose.waitRunning { membersOf(bob, channelId) == 2 }

        val chatId = bob.call("POST", "/chats/direct", JSONObject().put("username", me)).getString("chatId")
        open("elsalor://chat/$chatId")
        compose.waitForText(compose.text(R.string.link_open))
        compose.onNodeWithText(bob.displayName).assertExists()
        compose.onNodeWithText(compose.text(R.string.link_open)).performClick()
        // The composer placeholder shows that the chat itself opened.
        compose.waitForText(compose.text(R.string.ds_composer_placeholder))

        val groupId = bob.call("POST", "/groups", JSONObject().put("name", "Old group")).getString("chatId")
        val token = bob.call("POST", "/groups/$groupId/invite-link").getString("token")
        // Deleting the invite link before opening it makes the token stale, which leads to the
        // unavailable screen.
        bob.call("DELETE", "/groups/$groupId/invite-link")
        open("https://messenger.example/join/$token")
        compose.waitForText(compose.text(R.string.link_unavailable))

        // Bob's personal call link dials him at once: the call screen opens for Bob.
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // PUT /me/call-link returns bob's personal link, which is opened as is.
        open(bob.call("PUT", "/me/call-link").getString("link"))
        // nextStartedActivity consumes the queue, so the first CallActivity intent is kept here.
        // Other started intents are passed over.
        var callScreen: Intent? = null
        compose.waitRunning {
            callScreen = callScreen ?: shadowOf(compose.activity).nextStartedActivity?.takeIf { it.component?.className == CallActivity::class.java.name }
            callScreen != null
        }
        // The call screen's title extra names the person dialled.
        assertEquals(bob.displayName, callScreen!!.getStringExtra("call_title"))
    }
}
