/*
 * A key function that ignores its argument and always returns null.
 */
package app.elsalor.messenger.feature.chatlist

object ChatListNoKey : Function1<Any?, Nothing?> {
    public override operator fun invoke(it: Any?): Nothing? = null
}
