/*
 * Renders one row of a lazy list by looking up the diagnostic track at the given index, showing
 * its card and then a divider.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

private class ItemContent(
    val items: List<CallDiagnosticTrack>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, or the list lookup throws.
            val track = items[index]
            DiagnosticTrackCard(track)
            HorizontalDivider()
        }
    }
}
