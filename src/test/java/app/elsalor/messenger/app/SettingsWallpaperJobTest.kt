/*
 * A Robolectric test that drives MainActivity against the test server and sets one chat wallpaper
 * colour at three scopes. Two accounts are registered over REST, and bob opens a direct chat with
 * alice and writes to her. Alice then signs in through the UI, applies the colour for this device
 * only, then for her account, then for the shared chat. After each step the server's wallpaper
 * records are checked, the last one as bob sees them. The private helper walks the wallpaper
 * screen and waits for the confirmation that matches the chosen scope.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsWallpaperJobTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the compose rule below is built.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Taps the second colour swatch (#DDF3E8) and applies it; waits for [saved]. */
    private fun applySecondColour(saved: Int) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(compose.text(R.string.walls_color)))
        // The swatches are clickable nodes whose text is a single space, and index 1 picks the
        // second of them. Every assertion below expects its colour.
        compose.onAllNodes(hasText(" ") and hasClickAction())[1].performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(compose.text(R.string.walls_apply)))
        compose.onNodeWithText(compose.text(R.string.walls_apply)).performClick()
        // [saved] is the confirmation string for the scope in use (device, account or chat), so
        // each call waits for its own message.
        compose.waitForText(compose.text(saved))
    }

    @Test
    fun wallpaperOnThisDeviceAndSharedInAChat() {
        val alice = registerUser()
        val bob = registerUser()
        // Bob starts the chat and sends a message before alice signs in, so her chat list already
        // shows him.
        val chatId = bob.call("POST", "/chats/direct", JSONObject().put("userId", alice.id)).getString("chatId")
        bob.call("POST", "/chats/$chatId/messages", JSONObject().put("text", "hello alice"))
        compose.logIn(alice)

        compose.openSettings(R.string.settings_section_appearance)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(compose.text(R.string.appearance_chat_wallpaper)))
        compose.onNodeWithText(compose.text(R.string.appearance_chat_wallpaper)).performClick()
        compose.waitForText(compose.text(R.string.walls_current))
        // The device scope is chosen before the first apply. The assertion after it needs a null
        // "global" entry on the server.
        compose.onNodeWithText(compose.text(R.string.walls_device)).performClick()
        applySecondColour(R.string.wallpaper_saved_device)
        // A wallpaper for this device only never reaches the server.
        assertTrue(alice.call("GET", "/users/me/wallpapers").isNull("global"))
        // Matching a click action as well as the text skips any non-clickable node that shows the
        // same label.
        compose.onNode(hasText(compose.text(R.string.walls_account)) and hasClickAction()).performClick()
        applySecondColour(R.string.wallpaper_saved_account)
        // serverHas retries for up to 15 s and treats a failing read as not yet. getJSONObject
        // throws while "global" is still missing.
        compose.serverHas { alice.call("GET", "/users/me/wallpapers").getJSONObject("global").getJSONObject("wallpaper").getString("color").equals("#DDF3E8", ignoreCase = true) }
        // Backs out of the two screens opened from settings before switching tabs.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.activity.onBackPressedDispatcher.onBackPressed()

        compose.openTab(R.string.nav_chats)
        compose.waitForText(bob.displayName)
        compose.onNodeWithText(bob.displayName).performClick()
        compose.waitForText("hello alice")
        // Several nodes show bob's name here, and onFirst takes one of them.
        compose.onAllNodesWithText(bob.displayName).onFirst().performClick()
        compose.onAllNodes(hasContentDescription(compose.text(R.string.chat_action_more)) and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText(compose.text(R.string.wallpaper_chat)).performClick()
        compose.waitForText(compose.text(R.string.walls_everyone))
        applySecondColour(R.string.wallpaper_saved_chat)
        // Bob's record is read, so this only passes if the chat wallpaper is shared with the other
        // member. With "shared" absent, the optJSONObject chain yields null, and
        // null.equals("#DDF3E8") is false, so the wait keeps going.
        compose.waitUntil(10_000) {
            val chats = bob.call("GET", "/users/me/wallpapers").getJSONArray("chats")
            (0 until chats.length()).map { chats.getJSONObject(it) }.any {
                it.getString("chatId") == chatId && it.optJSONObject("shared")?.optJSONObject("wallpaper")?.optString("color").equals("#DDF3E8", ignoreCase = true)
            }
        }
    }
}
