/*
 * Maps a grid index to the span the per-entry function computes for that entry. It forwards the
 * span scope unchanged so the function can check how much room the line has.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SheetReactionItemSpan(
    private val span: (LazyGridItemSpanScope, EmojiEntry) -> GridItemSpan,
    private val items: List<EmojiEntry>,
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
