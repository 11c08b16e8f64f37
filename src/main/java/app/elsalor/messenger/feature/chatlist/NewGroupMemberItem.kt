/*
 * Draws one search result as a selectable row with a divider under it. Tapping the row adds the
 * user to the shared selected-members list or removes them from it.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.UserSearchResult

@Composable
private fun LazyItemScope.NewGroupMemberItem(
    items: List<UserSearchResult>,
    selectedMembers: MutableState<List<UserSearchResult>>,
    index: Int,
) {
    val result = items[index]
    // Matches users by id rather than by object equality, so a new search result for a user who is
    // already chosen still shows as selected.
    val isSelected = selectedMembers.value.any { it.id == result.id }
    UserResultRow(
        result = result,
        onClick = {
            if (isSelected) selectedMembers.value = selectedMembers.value.filter { it.id != result.id }
            else selectedMembers.value = selectedMembers.value + result
        },
        isSelected = isSelected,
    )
    HorizontalDivider()
}
