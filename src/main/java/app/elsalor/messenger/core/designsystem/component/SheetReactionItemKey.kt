/*
 * Maps a grid index to the key computed for the entry at that position.
 */
package app.elsalor.messenger.core.designsystem.component

internal class SheetReactionItemKey(
    private val key: (EmojiEntry) -> Any,
    private val items: List<EmojiEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
