/*
 * Renders one lazy-list item for a built-in chat filter as an animated pill, selected only when no
 * folder is chosen and the filter equals activeFilter.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ChatListFilterItemContent(
    private val items: List<Pair<ChatListFilter, String>>,
    private val selectedFolderId: String?,
    private val activeFilter: ChatListFilter,
    private val onFolderSelect: (String?) -> Unit,
    private val onFilterChange: (ChatListFilter) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (filter, labelRes) = items[index]
        // Clicking clears the folder with onFolderSelect(null) before applying the filter, so a
        // filter pill can show as selected afterwards.
        ElsalorFilterPill(
            label = labelRes,
            selected = selectedFolderId == null && activeFilter == filter,
            onClick = {
                onFolderSelect(null)
                onFilterChange(filter)
            },
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
