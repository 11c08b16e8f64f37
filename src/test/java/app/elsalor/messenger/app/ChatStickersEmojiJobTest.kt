package app.elsalor.messenger.app

import android.util.Base64
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The emoji picker and the sticker manager are sheets holding text fields: Robolectric loops forever laying such a
// window out on screens wider than 320dp (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class ChatStickersEmojiJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun emojiAndStickersFromThePickerWithFavouritesAndRecents() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        // An emoji picked into the composer and sent reaches the other side, decrypted there.
        compose.openEmoji()
        compose.onNodeWithText("😂").performClick()
        Espresso.pressBack()
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_send)).performClick()
        compose.waitAsTimePasses(20_000) { runBlocking { peer.repository(me.id).getMessagePage(chatId).messages.any { it.text == "😂" } } }

        // The emoji picker now leads with the recent emoji (kept on the device); a sticker sent reaches the peer.
        compose.openEmoji()
        compose.onNodeWithContentDescription(compose.text(R.string.ds_emoji_category_frequent)).assertExists()
        Espresso.pressBack()
        compose.openStickers(hasContentDescription("❤️"))
        compose.onNodeWithContentDescription("❤️").performClick()
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optJSONObject("sticker")?.optString("emoji") == "❤️" } }

        // Reopened, the stickers lead with the recent one; a long press makes it a favourite; both kept on the server.
        compose.openStickers(hasText("Недавние"))
        compose.onNodeWithContentDescription("❤️").performTouchInput { longClick() }
        compose.waitForText("Избранное")
        compose.waitAsTimePasses(20_000) {
            val state = me.call("GET", "/users/me/stickers/state")
            val heart = state.getJSONArray("recentStickerIds").optString(0)
            heart.isNotEmpty() && state.getJSONArray("favoriteStickerIds").optString(0) == heart
        }
    }

    @Test
    fun addCustomStickerAndImportPack() {
        val author = registerUser()
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT)
        val assetUrl = author.upload("fox.png", "image/png", png)
        author.call("POST", "/stickers/custom", JSONObject().put("assetUrl", assetUrl).put("format", "static").put("width", 1).put("height", 1).put("emoji", "🦊"))
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        compose.openStickers(hasContentDescription("Добавить стикеры"))
        compose.onNodeWithContentDescription("Добавить стикеры").performClick()

        // Add a custom sticker from a picked image.
        compose.waitForText("Загрузить стикер")
        compose.onNodeWithText("Загрузить стикер").performClick()
        compose.pickFile("mine.png", png)
        compose.waitAsTimePasses(20_000) { compose.onAllNodesWithText("Мои стикеры").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, me.call("GET", "/stickers/packs/custom-${me.id}").getJSONArray("stickers").length())
        assertTrue(compose.onAllNodesWithText("null").fetchSemanticsNodes().isEmpty()) // a sticker without emoji shows none

        // Import a pack by its link: an unknown one shows the app's error, the author's pack is added.
        val importCard = hasText("Импорт из Telegram") and isEnabled() // once the upload is over
        compose.waitAsTimePasses(20_000) { compose.onAllNodes(importCard).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(importCard).performClick()
        compose.waitForText("https://t.me/addstickers/PackName")
        compose.onNode(hasSetTextAction() and hasText("https://t.me/addstickers/PackName")).performTextInput("https://t.me/addstickers/nothing_here")
        compose.onNodeWithText("Импортировать").performClick()
        compose.waitAsTimePasses(20_000) { compose.onAllNodesWithText("Ошибка: HTTP 404").fetchSemanticsNodes().isNotEmpty() }
        val importButton = hasText("Импортировать") and isEnabled()
        compose.waitAsTimePasses(20_000) { compose.onAllNodes(importButton).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("nothing_here", substring = true))
            .performTextReplacement("https://t.me/addstickers/custom-${author.id}")
        compose.onNode(importButton).performClick()
        compose.waitAsTimePasses(20_000) { compose.onAllNodesWithText("Пакет «My stickers» импортирован").fetchSemanticsNodes().isNotEmpty() }

        // Closed while the message still shows, back in the picker, reloaded, the imported sticker is found; sent, it
        // reaches the peer.
        Espresso.pressBack()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Загрузить стикер").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Поиск стикеров")).performTextInput("🦊")
        compose.waitAsTimePasses(10_000) { compose.onAllNodesWithContentDescription("🦊").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("🦊").performClick()
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optJSONObject("sticker")?.optString("emoji") == "🦊" } }
    }
}
