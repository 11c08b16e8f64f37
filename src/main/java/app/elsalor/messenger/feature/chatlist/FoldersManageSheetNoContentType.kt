/*
 * A content-type function that returns null for every item, so no item gets a content type.
 */
package app.elsalor.messenger.feature.chatlist

object FoldersManageSheetNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
