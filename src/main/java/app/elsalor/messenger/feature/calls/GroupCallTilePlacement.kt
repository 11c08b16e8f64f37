/*
 * Holds one tile's offset and size, in dp, within a group call layout.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.ui.unit.Dp

data class GroupCallTilePlacement(
    val x: Dp,
    val y: Dp,
    val width: Dp,
    val height: Dp
)
