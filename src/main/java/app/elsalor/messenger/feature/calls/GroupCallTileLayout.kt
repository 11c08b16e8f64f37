/*
 * Pairs each keyed tile's placement with the total height of the tile area.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.ui.unit.Dp

data class GroupCallTileLayout(
    val placements: Map<String, GroupCallTilePlacement>,
    val height: Dp
)
