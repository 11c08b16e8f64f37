/*
 * Pairs an optional account wallpaper with a string naming its source.
 */
package app.elsalor.messenger.core.common.model

data class ResolvedWallpaper(val wallpaper: AccountWallpaper?, val source: String)
