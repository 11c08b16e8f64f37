/*
 * Records one wallpaper revision, its timestamp, its actor and whether it reset the wallpaper.
 */
package app.elsalor.messenger.core.common.model

data class WallpaperChange(val revision: Long, val timestamp: Long, val actorId: String, val reset: Boolean)
