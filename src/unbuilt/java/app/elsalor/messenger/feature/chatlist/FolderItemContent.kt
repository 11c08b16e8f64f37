/*
 * Renders one folder row in a lazy list, called with the list scope and an index that picks the
 * folder from items. The row shows the folder's emoji and name, then edit and delete buttons. Edit
 * hands the folder and every shared editor state holder to openEdit. Delete hands persist the
 * coroutine scope, the save callback and a copy of folders without this folder. The saving and
 * saveError holders are shared by all rows, so one pending save disables every delete button.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChatFolder
import kotlinx.coroutines.CoroutineScope

// One row of the folder list: emoji, name, edit and delete buttons.
class FolderItemContent(
    val items: List<ChatFolder>,
    val scope: CoroutineScope,
    val onSave: suspend (List<ChatFolder>) -> Unit,
    val folders: List<ChatFolder>,
    val editing: MutableState<ChatFolder?>,
    val name: MutableState<String>,
    val emoji: MutableState<String>,
    val includeTypes: MutableState<Set<String>>,
    val includeChatIds: MutableState<Set<String>>,
    val excludeChatIds: MutableState<List<String>>,
    val isEditMode: MutableState<Boolean>,
    val lastDeleted: MutableState<ChatFolder?>,
    val saving: MutableState<Boolean>,
    val saveError: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The Int argument is the lazy item index, used directly as a position in items.
     */
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // An index outside items throws IndexOutOfBoundsException; the row is built from items,
        // but delete works on folders.
        val folder = items[p2]

        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
            ,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no emoji, a fixed fallback glyph is shown; the 32dp width keeps names aligned
            // across rows whether an emoji is set or not.
            Text(
                text = folder.emoji ?: "\uD83D\uDDC2",
                modifier = Modifier.width(32.dp),
            )
            // A weight of 1 gives the name all space left after the emoji and buttons, so long
            // names are cut with an ellipsis instead of pushing the buttons off the row.
            Text(
                text = folder.name,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )


            // The edit state is only set up here; this row does not save anything.
            IconButton(
                onClick = {
                    openEdit(
                        editing = editing,
                        name = name,
                        emoji = emoji,
                        includeTypes = includeTypes,
                        includeChatIds = includeChatIds,
                        excludeChatIds = excludeChatIds,
                        isEditMode = isEditMode,
                        folder = folder,
                    )
                },
            ) {
                Icon(Icons.Default.Edit, contentDescription = "Редактировать")
            }
            // Filtering by id drops every folder with a matching id; if none matches, the
            // unchanged list is still passed to persist. The button stays disabled while
            // saving.value is true.
            IconButton(
                onClick = {
                    // Saves the list without this folder and then remembers it as the last deleted one.
                    persist(
                        scope = scope,
                        onSave = onSave,
                        saving = saving,
                        saveError = saveError,
                        isEditMode = isEditMode,
                        next = folders.filterNot { it.id == folder.id },
                        onSuccess = { lastDeleted.value = folder },
                    )
                },
                enabled = !saving.value,
            ) {
                Icon(Icons.Default.Delete, contentDescription = "Удалить")
            }
        }
    }
}
