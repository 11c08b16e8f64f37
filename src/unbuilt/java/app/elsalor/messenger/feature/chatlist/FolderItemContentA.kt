/*
 * Renders one row of a lazy folder list for the folder at items[index]. The row shows its emoji,
 * its name, an edit button and a delete button. Compose calls invoke with the item scope and the
 * index, so an instance serves as the item content lambda. Editing passes this folder and all the
 * form state holders to openEdit. Deleting passes scope, onSave, saving, isEditMode and a filtered
 * folder list to persist, and the shared saving flag also controls whether delete is enabled.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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

/** Row for one folder: emoji, name, an edit button and a delete button. */
class FolderItemContentA(
    private val items: List<ChatFolder>,
    private val scope: CoroutineScope,
    private val onSave: suspend (List<ChatFolder>) -> Unit,
    private val folders: List<ChatFolder>,
    private val editing: MutableState<ChatFolder?>,
    private val name: MutableState<String>,
    private val emoji: MutableState<String>,
    private val includeTypes: MutableState<Set<String>>,
    private val includeChatIds: MutableState<Set<String>>,
    private val excludeChatIds: MutableState<List<String>>,
    private val isEditMode: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws before anything is drawn.
        val folder = items[index]
        // Only 4dp of vertical padding is applied; horizontal padding is zero, so the row spans
        // the full item width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A folder without an emoji falls back to a fixed default glyph, kept in a 32dp column
            // so the names line up.
            Text(
                text = folder.emoji ?: "\uD83D\uDDC2",
                modifier = Modifier.width(32.dp),
            )
            // weight(1f) gives the name the remaining width and pushes both buttons to the end;
            // long names are cut to one line with an ellipsis.
            Text(
                text = folder.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // openEdit receives this row's folder together with every form state holder the row
            // was built with.
            IconButton(onClick = {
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
            }) {
                // With a null contentDescription, accessibility services get no label for this
                // button.
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            // Deletes the folder by saving the list without it
            IconButton(
                onClick = {
                    persist(
                        scope = scope,
                        onSave = onSave,
                        saving = saving,
                        isEditMode = isEditMode,
                        updatedFolders = folders.filterNot { it.id == folder.id },
                    )
                },
                enabled = !saving.value,
            ) {
                // The list comes from folders rather than items and drops every entry whose id
                // matches, so duplicated ids all go; the button stays disabled while saving is
                // true.
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
