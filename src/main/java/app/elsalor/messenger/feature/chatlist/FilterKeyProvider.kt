/*
 * Maps an index to the non-null key the given function computes for that filter pair.
 */
package app.elsalor.messenger.feature.chatlist

@Suppress("KotlinConstantConditions")
class FilterKeyProvider(
    private val key: (Pair<ChatListFilter, String>) -> Any,
    private val items: List<Pair<ChatListFilter, String>>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
