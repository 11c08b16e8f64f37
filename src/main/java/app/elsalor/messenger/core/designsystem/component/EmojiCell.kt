/*
 * Draws a single emoji as a 44dp rounded, tappable square, matching the emoji grid's 44dp minimum
 * column width.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One tappable emoji of a picker grid. */
@Composable
internal fun EmojiCell(emoji: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the rounded corners.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = emoji, fontSize = 26.sp, textAlign = TextAlign.Center)
    }
}
