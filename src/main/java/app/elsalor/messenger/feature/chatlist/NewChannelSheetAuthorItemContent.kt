/*
 * Renders one author row in a lazy list for a given index and toggles that author in a shared
 * selection held in mutable state. Selection is matched by id, so entries with equal ids count as
 * the same user.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.elsalor.messenger.core.common.model.UserSearchResult

class NewChannelSheetAuthorItemContent(
    private val items: List<UserSearchResult>,
    private val selectedAuthors: MutableState<List<UserSearchResult>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val result = items[index]
        val selected = selectedAuthors.value.any { it.id == result.id }
        // Adds the user to the selected authors or removes them if already selected
        val onClick = remember(selected, result) {
            {
                // The captured selected flag decides between add and remove, which is why it is a
                // remember key.
                val current = selectedAuthors.value
                // A new list is assigned instead of mutating the old one, so readers of the state
                // see the change. Removal drops every entry with that id.
                selectedAuthors.value = if (selected) current.filterNot { user -> user.id == result.id } else current + result
            }
        }
        UserResultRow(result, onClick)
        HorizontalDivider()
    }
}
