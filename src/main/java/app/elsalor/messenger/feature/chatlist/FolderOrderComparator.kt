/*
 * Orders elements by their ChatFolder order field; any element that is not a ChatFolder throws
 * ClassCastException.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder
import kotlin.comparisons.compareValues

class FolderOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as ChatFolder).order, (b as ChatFolder).order)
    }
}
