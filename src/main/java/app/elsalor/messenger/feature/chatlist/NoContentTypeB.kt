/*
 * Same behaviour: accepts any value and always returns null.
 */
package app.elsalor.messenger.feature.chatlist

object NoContentTypeB : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
