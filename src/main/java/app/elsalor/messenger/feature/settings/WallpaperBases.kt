/*
 * Records the global, personal and shared revisions a draft started from.
 */
package app.elsalor.messenger.feature.settings

internal data class WallpaperBases(
    val global: Long,
    val personal: Long,
    val shared: Long,
)
