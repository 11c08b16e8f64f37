/*
 * Snapshot of a file list: chosen type, loaded items, paging, loading and error flags.
 */
package app.elsalor.messenger.core.common.model

data class AccountFilesState(
    val type: AccountFileType = AccountFileType.All,
    val items: List<AccountFile> = emptyList(),
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val error: Boolean = false,
)
