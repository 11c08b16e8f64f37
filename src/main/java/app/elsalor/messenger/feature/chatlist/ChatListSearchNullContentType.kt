/*
 * Content type function that returns null for every item.
 */
package app.elsalor.messenger.feature.chatlist

private object ChatListSearchNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
