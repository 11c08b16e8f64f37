/*
 * Asks the wallpaper controller to refresh; it is a thin suspend wrapper.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.WallpaperController

internal suspend fun refreshWallpaper(controller: WallpaperController) {
    controller.refresh()
}
