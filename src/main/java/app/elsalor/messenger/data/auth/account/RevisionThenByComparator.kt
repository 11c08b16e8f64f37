/*
 * Orders wallpaper changes by the wrapped comparator first, and compares revision only when that
 * comparator reports a tie.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.WallpaperChange

internal class RevisionThenByComparator(private val previous: Comparator<WallpaperChange>) : Comparator<WallpaperChange> {
    override fun compare(lhs: WallpaperChange, rhs: WallpaperChange): Int {
        val primary = previous.compare(lhs, rhs)
        if (primary != 0) return primary
        return compareValues(lhs.revision, rhs.revision)
    }
}
