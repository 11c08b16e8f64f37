/*
 * Turns a per-group key function into an index-based one via items[index].
 */
package app.elsalor.messenger.feature.calls

/**
 * Key factory adapter.
 */
internal class GroupPickerItemKey(
    private val key: (group: GroupChatInfo) -> Any,
    private val items: List<GroupChatInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
