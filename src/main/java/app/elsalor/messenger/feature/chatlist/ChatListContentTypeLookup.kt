/*
 * Turns an item content-type function into an index-based lookup over the list.
 */
package app.elsalor.messenger.feature.chatlist

class ChatListContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
