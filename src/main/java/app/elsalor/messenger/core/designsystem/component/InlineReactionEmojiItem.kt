/*
 * Draws the grid cell for the emoji entry at an index: a clickable 40dp box with 10dp rounded
 * corners, with the emoji centred at 24sp.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class InlineReactionEmojiItem(
    private val items: List<EmojiEntry>,
    private val handleTap: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val entry = items[index]
        // Remembered per callback and entry, so the click action keeps the same instance across
        // recompositions until one of them changes.
        val onClick = remember(handleTap, entry) {
            InlineEmojiTapAction(
                handleTap = handleTap,
                entry = entry,
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = entry.emoji, fontSize = 24.sp, textAlign = TextAlign.Center)
        }
    }
}
