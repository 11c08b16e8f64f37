/*
 * Content-type function for filter pairs that returns null for every pair.
 */
package app.elsalor.messenger.feature.chatlist

@Suppress("KotlinConstantConditions")
class FilterDefaultContentType : (Pair<ChatListFilter, String>) -> Nothing? {
    override fun invoke(pair: Pair<ChatListFilter, String>): Nothing? = null
}
