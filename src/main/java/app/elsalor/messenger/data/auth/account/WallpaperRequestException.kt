/*
 * Gives the data layer an exception type for a failed wallpaper request.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.WallpaperOperationException

/**
 * The status is passed unchanged to the base constructor.
 */
class WallpaperRequestException(status: Int) : WallpaperOperationException(status)
