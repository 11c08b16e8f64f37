/*
 * Orders group video tiles so that screen-share tiles come before all other tiles.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource
import kotlin.comparisons.compareValues

class ScreenShareFirstComparator<T> : Comparator<GroupVideoTile> {
    /**
     * Each side maps to whether it is not a screen share, and false sorts before true. A
     * screen-share tile against a camera tile gives compareValues(false, true), which is negative,
     * so the screen share goes first. Two tiles of the same kind compare equal.
     */
    override fun compare(a: GroupVideoTile, b: GroupVideoTile): Int =
        compareValues(a.source != CallMediaSource.ScreenVideo, b.source != CallMediaSource.ScreenVideo)
}
