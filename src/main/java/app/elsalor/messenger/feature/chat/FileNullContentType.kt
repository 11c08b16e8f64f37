/*
 * A content-type function that ignores its argument and always returns null.
 */
package app.elsalor.messenger.feature.chat

object FileNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
