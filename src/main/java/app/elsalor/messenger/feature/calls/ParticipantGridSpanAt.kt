/*
 * Adapts a span callback that takes a participant into the index-based span function a lazy grid
 * expects, by looking up each index in the captured list.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.elsalor.messenger.core.common.model.GroupCallParticipant

/** Span lookup by index — captures the caller's `span` callback. */
private class ParticipantGridSpanAt(
    private val span: (LazyGridItemSpanScope, GroupCallParticipant) -> GridItemSpan,
    private val items: List<GroupCallParticipant>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException before the callback runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
