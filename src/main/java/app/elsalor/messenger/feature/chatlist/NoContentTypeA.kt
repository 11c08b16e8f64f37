/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.elsalor.messenger.feature.chatlist

object NoContentTypeA : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
