/*
 * Renders one chat row in a lazy list for a given index and toggles whether the chat's id belongs
 * to a set of included ids held in mutable state. A tap adds or removes the id, and a check icon
 * shows while the id is in the set.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.feature.chatlist.model.ChatItem

class FoldersManageSheetItemContent(private val items: List<ChatItem>, private val includeChatIds: MutableState<Set<Long>>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val chat = items[index]
        // This is read from the state on each call, so the check mark follows the current set.
        val included = includeChatIds.value.contains(chat.id)
        // Toggles the chat's membership in the folder
        val onToggle = remember(included, chat) { {
            val current = includeChatIds.value
            // Membership is checked against the current value, not the captured flag. For example,
            // {1, 2} with chat 2 becomes {1}, and {1} with chat 2 becomes {1, 2}.
            includeChatIds.value = if (chat.id in current) current - chat.id else current + chat.id
        } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the remaining width and is cut to one line with an ellipsis, which
            // leaves room for the icon.
            Text(
                chat.name,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (included) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
            }
        }
    }
}
