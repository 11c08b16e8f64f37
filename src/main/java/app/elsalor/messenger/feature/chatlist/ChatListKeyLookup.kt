package app.elsalor.messenger.feature.chatlist

class ChatListKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Bad indexes fail in the list lookup.
     */
    public override operator fun invoke(index: Int): Any = this.key(this.items[index])
}
