/*
 * Turns a span function that takes a sticker into the index-based span lambda that
 * LazyVerticalGrid expects, by looking each index up in items.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.elsalor.messenger.core.common.model.Sticker

/** Span элемента LazyVerticalGrid по индексу — делегирует в [span] для стикера. */
class StickerGridItemSpan(
    private val span: (LazyGridItemSpanScope, Sticker) -> GridItemSpan,
    private val items: List<Sticker>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index past the end of items throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ) = span(scope, items[index])
}
