/*
 * Clears the folder selection by passing null, then applies the stored filter, in that order, on
 * each call.
 */
package app.elsalor.messenger.feature.chatlist

internal class ClearFolderAndFilterAction(
    private val onFolderSelect: (String?) -> Unit,
    private val onFilterChange: (ChatListFilter) -> Unit,
    private val filter: ChatListFilter
) : () -> Unit {
    override fun invoke() {
        onFolderSelect(null)
        onFilterChange(filter)
    }
}
