/*
 * Maps a list index to the key that the key function gives for that element.
 */
package app.elsalor.messenger.feature.chatlist

class FoldersManageSheetKeyItems(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
