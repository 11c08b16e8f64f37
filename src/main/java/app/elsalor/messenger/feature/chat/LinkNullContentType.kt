/*
 * A content-type function that always returns null, whatever item it is given.
 */
package app.elsalor.messenger.feature.chat

object LinkNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
