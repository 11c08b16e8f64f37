/*
 * Module-internal wrapper that suspends while the passed WallpaperRepository runs refresh.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.WallpaperRepository

internal suspend fun refreshWallpaper(wallpaperController: WallpaperRepository) {
  wallpaperController.refresh()
}
