/*
 * Adapts a per-entry content-type function to an index lookup by reading the entry from the list.
 */
package app.elsalor.messenger.core.designsystem.component

internal class SheetReactionContentType(
    private val contentType: (EmojiEntry) -> Any?,
    private val items: List<EmojiEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
