/*
 * A content-type function that returns null for every item it receives.
 */
package app.elsalor.messenger.feature.settings

object AccountFileNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
