/*
 * Draws one selectable member row in a lazy list. It finds the user by index, checks selection by
 * id and toggles that user in the shared selection state on click.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.UserSearchResult

/** Member row in the group sheet; clicking toggles the user in the selection. */
private class NewGroupSheetMemberItem(
    private val items: List<UserSearchResult>,
    private val selectedMembers: MutableState<List<UserSearchResult>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val result = items[index]
        // Selection is matched by id, not by equality, so another result object for the same user
        // still counts as selected.
        val isSelected = selectedMembers.value.any { it.id == result.id }
        // Keyed on isSelected and result so the lambda is rebuilt when selection flips, rather
        // than keeping the branch it captured first.
        val toggle = remember(isSelected, result) {
            {
                selectedMembers.value = if (isSelected) {
                    selectedMembers.value.filter { it.id != result.id }
                } else {
                    selectedMembers.value + result
                }
            }
        }
        UserResultRow(
            result = result,
            onClick = toggle,
            modifier = if (isSelected) {
                Modifier.padding(start = 0.dp)
            } else {
                Modifier
            },
        )
        HorizontalDivider()
    }
}
