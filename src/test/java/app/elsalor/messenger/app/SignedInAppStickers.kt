package app.elsalor.messenger.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso

/** Test support for the sticker tests: the chat composer's emoji picker, and the sticker picker behind its tab. */
internal fun AndroidComposeTestRule<*, MainActivity>.openEmoji() {
    onNodeWithContentDescription(text(R.string.ds_emoji_composer_title)).performClick()
    waitForText(text(R.string.ds_emoji_stickers_tab))
}

/**
 * Opens the sticker picker from the emoji picker's tab until [shown] is on it. Under Robolectric the sheet's first
 * composition can miss the packs loaded meanwhile (its spinner then stays), so a picker still loading is reopened.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.openStickers(shown: SemanticsMatcher) {
    repeat(3) {
        openEmoji()
        onNodeWithText(text(R.string.ds_emoji_stickers_tab)).performScrollTo().performClick()
        if (runCatching { waitAsTimePasses(8_000) { onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
        Espresso.pressBack()
    }
    throw AssertionError("The sticker picker shows no ${shown.description}")
}
