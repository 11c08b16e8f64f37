/*
 * Refreshes the wallpaper at once, then every 30 seconds until the coroutine is cancelled or a
 * refresh throws.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.WallpaperRepository
import kotlinx.coroutines.delay

internal suspend fun keepWallpaperFresh(wallpaperRepository: WallpaperRepository) {
    wallpaperRepository.refresh()
    while (true) {
        delay(30_000)
        wallpaperRepository.refresh()
    }
}
