/*
 * Pairs a tile URL with integer left and top positions.
 */
package app.elsalor.messenger.feature.chat

internal data class OsmTile(
    val url: String,
    val left: Int,
    val top: Int,
)
