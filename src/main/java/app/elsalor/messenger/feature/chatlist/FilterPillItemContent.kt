/*
 * Renders one filter pill in a lazy row. It reads the filter and label at an index and marks the
 * pill selected only when no folder is selected and the filter is the active one. Its click object
 * is built from both callbacks. The pill animates its placement through the lazy item scope passed
 * in as scaffold.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill

@Suppress("KotlinConstantConditions")
class FilterPillItemContent(
    private val items: List<Pair<ChatListFilter, String>>,
    private val selectedFolderId: String?,
    private val activeFilter: ChatListFilter,
    private val onFolderSelect: (String?) -> Unit,
    private val onFilterChange: (ChatListFilter) -> Unit
) {
    @Composable
    operator fun invoke(scaffold: LazyItemScope, index: Int) {
        val (filter, label) = items[index]
        // A selected folder wins: with selectedFolderId "work", no filter pill is selected, even
        // the one whose filter equals activeFilter.
        val selected = selectedFolderId == null && activeFilter == filter
        // Keyed on both callbacks and the filter, so the same click object survives recomposition
        // until one of them changes.
        val onClick = remember(onFolderSelect, onFilterChange, filter) {
            ClearFolderAndFilterAction(onFolderSelect, onFilterChange, filter)
        }
        ElsalorFilterPill(
            label = label,
            selected = selected,
            onClick = onClick,
            modifier = with(scaffold) { Modifier.animateItem() }
        )
    }
}
