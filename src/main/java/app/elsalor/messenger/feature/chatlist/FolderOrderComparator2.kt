/*
 * Compares two items by the order field of ChatFolder, ascending; any non-folder argument fails
 * the cast with ClassCastException.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

class FolderOrderComparator2<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val af = a as ChatFolder
        val bf = b as ChatFolder
        return compareValues(af.order, bf.order)
    }
}
