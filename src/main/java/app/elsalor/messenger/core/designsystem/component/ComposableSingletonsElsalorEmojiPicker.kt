/*
 * Holds the empty-state cell for the emoji grid as a stored composable lambda, created once when
 * the object is first used, so callers can hand the same instance to a lazy grid item instead of
 * building a new lambda on each recomposition. Both properties draw the same full-width, centered
 * text from the ds_emoji_empty string resource, in the theme's medium body style and
 * on-surface-variant color.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import app.elsalor.messenger.core.designsystem.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * Singleton lambda holder для ElsalorEmojiPicker.kt — empty-state item эмодзи-сетки.
 */
internal object ComposableSingletonsElsalorEmojiPicker {

    /**
     * The LazyGridItemScope receiver means this lambda only fits an item slot of a lazy grid, and
     * the top padding of ElsalorSpacing.lg keeps the message off the grid's top edge.
     */
    val emptyStateItem: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ds_emoji_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = ElsalorSpacing.lg),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Renders exactly like emptyStateItem, so a styling change made to one has to be copied to the
     * other for both to look the same.
     */
    val emptyStateItemAlt: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ds_emoji_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = ElsalorSpacing.lg),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
