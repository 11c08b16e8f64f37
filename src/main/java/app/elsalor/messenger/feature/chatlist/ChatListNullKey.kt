/*
 * Maps every item to null, ignoring the item, as one shared function object.
 */
package app.elsalor.messenger.feature.chatlist

internal object ChatListNullKey : (Any) -> Nothing? {

    override fun invoke(item: Any): Nothing? = null
}
