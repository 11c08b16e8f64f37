package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one entry of the reaction picker grid as an [EmojiCell] and routes its
 * tap to [handleTap].
 */
internal class EmojiGridItem(
    private val items: List<EmojiEntry>,
    private val handleTap: (EmojiEntry) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val entry = items[index]
        // The tap lambda is remembered per handler and entry, so the cell gets the same callback
        // until either changes.
        EmojiCell(
            entry.emoji,
            remember(handleTap, entry) { { handleTap(entry) } },
        )
    }
}
