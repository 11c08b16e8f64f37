/*
 * Renders the group at a lazy-list index as a GroupPickerItem, with two actions built from
 * onSelect and that group.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class GroupItemContent(
    private val items: List<GroupChatInfo>,
    private val onSelect: (GroupChatInfo, Float?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Both actions are rebuilt only when onSelect or the group changes.
        GroupPickerItem(
            group,
            remember(onSelect, group) { GroupSelectAction(onSelect, group) },
            remember(onSelect, group) { GroupSecondaryAction(onSelect, group) },
        )
    }
}
