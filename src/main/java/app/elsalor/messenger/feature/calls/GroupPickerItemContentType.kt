/*
 * Turns a per-group content type function into an index-based one via items[index].
 */
package app.elsalor.messenger.feature.calls

/**
 * Content type factory adapter.
 */
internal class GroupPickerItemContentType(
    private val contentType: (group: GroupChatInfo) -> Any?,
    private val items: List<GroupChatInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
