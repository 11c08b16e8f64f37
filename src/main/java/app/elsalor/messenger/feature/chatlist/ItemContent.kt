/*
 * Renders one row of a lazy list of user search results: the user's row followed by a divider. A
 * tap adds or removes that user in a selected-authors state shared with the caller.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.UserSearchResult

class ItemContent(
    private val items: List<Any?>,
    private val selectedAuthors: MutableState<List<UserSearchResult>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index] as UserSearchResult
        // The cast requires every item to be a UserSearchResult. Selection is matched by id, so
        // another instance with the same id still counts as added.
        val isAdded = selectedAuthors.value.any { it.id == user.id }
        // Toggles the user in the selected authors list.
        val onClick = remember(isAdded, user) {
            {
                if (isAdded) selectedAuthors.value = selectedAuthors.value.filter { it.id != user.id }
                else selectedAuthors.value = selectedAuthors.value + user
            }
        }
        UserResultRow(
            result = user,
            onClick = onClick,
        )
        HorizontalDivider()
    }
}
