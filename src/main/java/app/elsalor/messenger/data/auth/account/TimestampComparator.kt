/*
 * Orders wallpaper changes by ascending timestamp using Kotlin's compareValues.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.WallpaperChange

internal class TimestampComparator : Comparator<WallpaperChange> {
    override fun compare(lhs: WallpaperChange, rhs: WallpaperChange): Int = compareValues(lhs.timestamp, rhs.timestamp)
}
