/*
 * Renders the grid cell for the emoji entry at an index. It passes the entry's emoji text and a
 * remembered click handler to EmojiCell.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BottomSheetEmojiItem(
    private val items: List<EmojiEntry>,
    private val handleEmojiTap: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        val emoji = entry.emoji
        // Keyed on the callback and the entry, so recompositions reuse one handler until either of
        // them changes.
        val onClick = remember(handleEmojiTap, entry) {
            EmojiTapHandler(handleEmojiTap, entry)
        }
        EmojiCell(emoji = emoji, onClick = onClick)
    }
}
