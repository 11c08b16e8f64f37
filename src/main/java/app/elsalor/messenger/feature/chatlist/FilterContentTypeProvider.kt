/*
 * Turns a per-pair content-type function into an index lookup over the given filter pairs; an
 * out-of-range index throws.
 */
package app.elsalor.messenger.feature.chatlist

@Suppress("KotlinConstantConditions")
class FilterContentTypeProvider(
    private val contentType: (Pair<ChatListFilter, String>) -> Any?,
    private val items: List<Pair<ChatListFilter, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
