/*
 * Renders a modal bottom sheet that switches between a list of chat folders and a create/edit
 * form, and hands each changed folder list to the caller-supplied suspend onSave. Every change
 * (create, edit, delete, undo, reorder) goes through the local persist helper, which builds the
 * full next list rather than a delta and tracks the shared saving and saveError flags. The form
 * edits a draft held in separate state variables. openCreate or openEdit fills the draft before
 * the form is shown, and the Save button turns the draft back into a ChatFolder. The folders
 * parameter is read as the current truth on each recomposition, so the list only changes after the
 * caller stores the result and passes new folders back in.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatFolderRules
import app.elsalor.messenger.core.common.model.MAX_CHAT_FOLDERS
import app.elsalor.messenger.core.common.model.MAX_CHAT_FOLDER_NAME_LEN
import app.elsalor.messenger.core.designsystem.component.ElsalorEmojiPickerBottomSheet
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import app.elsalor.messenger.feature.chatlist.model.ChatItem

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Manage sheet for chat folders.
 *
 * M3 [ModalBottomSheet] listing all folders in [ChatFolder.order] order. Tap a
 * row to edit (name + emoji + system-rule chips + manual chat list); the create
 * button sits below the list. Inside the form (create OR edit) the manual-chat
 * checklist shows all [chats]. Save → [onSave] with the full folder list.
 *
 * **Undo-delete**: after a folder is deleted, an Undo button in this sheet
 * re-adds it through another [onSave] call.
 *
 * **Scope cap**: 30 folders max; "+ Создать" is disabled at 30.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoldersManageSheet(
    folders: List<ChatFolder>,
    chats: List<ChatItem>,
    onSave: suspend (List<ChatFolder>) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, so the form and chat
    // checklist are not clipped at a half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Null means the form is creating a new folder; a non-null value is the folder being edited,
    // whose id and order Save reuses.
    var editing by remember { mutableStateOf<ChatFolder?>(null) }
    // Every successful persist resets this to false, so a save from the form returns to the list
    // on its own.
    var formOpen by remember { mutableStateOf(false) } // false = list, true = form
    var saving by remember { mutableStateOf(false) }
    // Form draft
    var name by remember { mutableStateOf("") }
    // Draft emoji; an empty or blank value shows the add icon and is saved as a null emoji.
    var emoji by remember { mutableStateOf("") }
    // Holds rule type strings such as those in RULE_CHIPS; Save writes it straight into
    // ChatFolderRules.include.
    var selectedSystemRules by remember { mutableStateOf(setOf<String>()) }
    // Ids of chats added by hand; the manual checklist below toggles these, and Save writes them
    // as includeChatIds.
    var selectedChatIds by remember { mutableStateOf(setOf<String>()) }
    // No control in the form changes this list. Edit carries the folder's stored excludeChatIds
    // through Save unchanged, and create starts it empty.
    var excludeChatIds by remember { mutableStateOf(emptyList<String>()) }
    var emojiPickerOpen by remember { mutableStateOf(false) }
    // Transient undo for deleted folder.
    var deletedFolder by remember { mutableStateOf<ChatFolder?>(null) }
    // Save-failure flag; shows the generic error line when persist throws.
    var saveError by remember { mutableStateOf(false) }

    // Clears every draft field so nothing from an earlier edit leaks into a new folder, then
    // switches to form mode.
    fun openCreate() {
        editing = null
        name = ""
        emoji = ""
        selectedSystemRules = emptySet()
        selectedChatIds = emptySet()
        excludeChatIds = emptyList()
        formOpen = true
    }

    // Copies the folder into the draft fields; nothing is written back until Save, so backing out
    // with the arrow discards the edits.
    fun openEdit(folder: ChatFolder) {
        editing = folder
        name = folder.name
        emoji = folder.emoji.orEmpty()
        // The draft keeps every stored rule type, including "all", which has no chip. Save
        // rebuilds include from this draft, so stored rules are written back as they were.
        selectedSystemRules = folder.rules.include.toSet()
        // The lists are turned into sets so toggling a chip or chat cannot add duplicates; Save
        // turns them back into lists.
        selectedChatIds = folder.rules.includeChatIds.toSet()
        excludeChatIds = folder.rules.excludeChatIds
        formOpen = true
    }

    // Runs onSave on the sheet's coroutine scope. onSuccess runs only if onSave returns normally,
    // after the form is closed. If onSave throws, the form stays open with its draft and the error
    // banner shows. The finally block clears saving on both paths, so the disabled buttons become
    // usable again.
    fun persist(next: List<ChatFolder>, onSuccess: () -> Unit = {}) {
        scope.launch {
            saving = true
            saveError = false
            try {
                // onSave receives the complete folder list, so the caller replaces its stored
                // folders rather than merging a single change.
                onSave(next)
                formOpen = false
                onSuccess()
            } catch (_: Exception) {
                saveError = true
            } finally {
                saving = false
            }
        }
    }

    // Dismissing the sheet calls onDismiss directly, even while a save is running; the draft lives
    // only in this composable's remembered state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Shared error banner, rendered above list and form mode.
            // Doesn't dismiss the sheet so the user can retry.
            if (saveError) {
                Text(
                    stringResource(R.string.chatlist_create_chat_error_generic),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (!formOpen) {
                // Undo-delete banner.
                deletedFolder?.let { deleted ->
                    if (folders.none { it.id == deleted.id }) {
                        // This shows only while the deleted folder is absent from folders. If the
                        // delete failed and the folder is still listed, the button stays hidden.
                        // It is disabled at the folder cap, so undo cannot push the count past
                        // MAX_CHAT_FOLDERS.
                        OutlinedButton(
                            enabled = !saving && folders.size < MAX_CHAT_FOLDERS,
                            onClick = {
                                persist((folders + deleted).sortedBy { it.order }) {
                                    // Cleared only after a successful re-add; if the undo save
                                    // fails, the button stays for a retry.
                                    deletedFolder = null
                                }
                            },
                        ) {
                            Text(stringResource(R.string.folders_undo_delete, deleted.name))
                        }
                    }
                }
                Text(
                    stringResource(R.string.folders_manage_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 16.dp),
                )

                // The empty state replaces the whole list, including the reorder and delete
                // controls.
                if (folders.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.Folder,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.folders_empty),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            stringResource(R.string.folders_empty_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // The list is shown by order, and the reorder handlers below also work on this
                    // sorted copy, so an index here matches its position on screen.
                    val sorted = folders.sortedBy { it.order }
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Keying rows by id keeps each row tied to its folder when the order
                        // changes after a reorder.
                        items(sorted, key = { it.id }) { folder ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Reorder up / down.
                                val idx = sorted.indexOf(folder)
                                // The top row has no move-up option; all arrows lock while a save
                                // is running.
                                IconButton(
                                    enabled = idx > 0 && !saving,
                                    onClick = {
                                        scope.launch {
                                            // The move works by removing the folder and inserting
                                            // it one slot earlier, then renumbering every order
                                            // from 0. For example, with [A,B,C] and C at idx 2,
                                            // the result is [A,C,B] with orders 0,1,2, so any gaps
                                            // in order from earlier deletes are closed.
                                            persist(
                                                sorted.toMutableList()
                                                    .apply { add(idx - 1, removeAt(idx)) }
                                                    .mapIndexed { i, f -> f.copy(order = i) }
                                            )
                                        }
                                    },
                                ) {
                                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
                                }
                                // The bottom row, at sorted.size - 1, cannot move down; the move
                                // mirrors the one above, inserting at idx + 1.
                                IconButton(
                                    enabled = idx < sorted.size - 1 && !saving,
                                    onClick = {
                                        scope.launch {
                                            persist(
                                                sorted.toMutableList()
                                                    .apply { add(idx + 1, removeAt(idx)) }
                                                    .mapIndexed { i, f -> f.copy(order = i) }
                                            )
                                        }
                                    },
                                ) {
                                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                                }
                                // Tapping the label area opens the edit form filled from this
                                // folder; the arrow and delete buttons are outside this clickable
                                // column.
                                Column(modifier = Modifier.weight(1f)
                                    .clickable { openEdit(folder) }) {
                                    Text(
                                        "${folder.emoji.orEmpty()} ${folder.name}".trim(),
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    // The count adds manually chosen chats and system rule types
                                    // together. For example, two chats plus the "unread" rule
                                    // gives 3. A stored "all" rule also counts, even though it has
                                    // no chip.
                                    val n = folder.rules.includeChatIds.size + folder.rules.include.size
                                    Text(
                                        if (n == 0) stringResource(R.string.folders_row_subtitle_no_rules)
                                        else stringResource(R.string.folders_row_subtitle_some_rules, n),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Delete (with undo banner).
                                IconButton(
                                    enabled = !saving,
                                    onClick = {
                                        deletedFolder = folder
                                        persist(sorted.filter { it.id != folder.id })
                                    },
                                ) {
                                    // This button is disabled while saving.
                                    Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.folders_delete))
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Scope cap (30): disable +Создать at the limit and surface
                // a hint in the label so the button isn't silently dead.
                val atLimit = folders.size >= MAX_CHAT_FOLDERS
                // atLimit uses folders.size, so the button re-enables as soon as the caller passes
                // back a list below MAX_CHAT_FOLDERS.
                OutlinedButton(
                    onClick = ::openCreate,
                    enabled = !atLimit,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (atLimit) stringResource(R.string.folders_limit_reached, MAX_CHAT_FOLDERS)
                        else stringResource(R.string.folders_create),
                    )
                }
                Spacer(Modifier.height(16.dp))
            } else {
                // Form mode (create OR edit).
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(bottom = 12.dp)) {
                    // Going back only hides the form; the draft stays in state until openCreate or
                    // openEdit overwrites it.
                    IconButton(onClick = { formOpen = false }) { Text("‹") }
                    Text(
                        if (editing == null) stringResource(R.string.folders_new)
                        else stringResource(R.string.folders_edit),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // Emoji button next to the name field; it opens the picker sheet below.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = { emojiPickerOpen = true },
                        modifier = Modifier.size(56.dp),
                        enabled = !saving,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // isNotBlank treats a whitespace-only emoji as empty, which matches Save
                        // trimming it to null.
                        if (emoji.isNotBlank()) {
                            Text(emoji, style = MaterialTheme.typography.titleLarge)
                        } else {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = stringResource(R.string.folders_emoji_label),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Input that would go over MAX_CHAT_FOLDER_NAME_LEN is rejected whole rather
                    // than truncated. Pasting a too-long string leaves the previous name
                    // unchanged.
                    ElsalorOutlinedTextField(
                        value = name,
                        onValueChange = { if (it.length <= MAX_CHAT_FOLDER_NAME_LEN) name = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(stringResource(R.string.folders_name_label)) },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.folders_rules_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per entry in RULE_CHIPS. Types in the draft that are not in that
                    // list have no chip and cannot be toggled off here.
                    RULE_CHIPS.forEach { rc ->
                        val selected = rc.type in selectedSystemRules
                        FilterChip(
                            selected = selected,
                            onClick = {
                                selectedSystemRules = if (selected)
                                    selectedSystemRules - rc.type
                                else
                                    selectedSystemRules + rc.type
                            },
                            label = { Text(stringResource(rc.labelRes)) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.folders_chats_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Manual chat checklist; toggling flips the chat's membership
                // in the form draft.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 240.dp).padding(top = 4.dp),
                ) {
                    // Every chat passed in is listed, keyed by id. Ids already in selectedChatIds
                    // that are not in chats stay in the draft and are saved, though they are not
                    // shown.
                    items(items = chats, key = { it.id }) { c ->
                        val sel = c.id in selectedChatIds
                        // The whole row and the chip both toggle the same chat id, so a tap
                        // anywhere on the row flips membership.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedChatIds = if (sel)
                                        selectedChatIds - c.id
                                    else
                                        selectedChatIds + c.id
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Tapping the chip itself is handled by this onClick rather than the
                            // row's clickable; both compute the same flip from sel.
                            FilterChip(
                                selected = sel,
                                onClick = {
                                    selectedChatIds = if (sel)
                                        selectedChatIds - c.id
                                    else
                                        selectedChatIds + c.id
                                },
                                label = { Text(c.name) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                ),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // A folder needs a non-blank name and at least one system rule or manual chat. For
                // example, the name "  " trims to empty and blocks Save, even with chats selected.
                val canSave = name.trim().isNotEmpty() && name.trim().length <= MAX_CHAT_FOLDER_NAME_LEN &&
                    (selectedSystemRules.isNotEmpty() || selectedChatIds.isNotEmpty())
                // Scope cap (30): when creating a new folder and already at
                // the limit, disable Save (the +Создать button on the list
                // view is also disabled, but a user could be in the form
                // mid-edit when crossing the limit). Edit mode is unaffected
                // since the count doesn't grow.
                val atCreateLimit = editing == null && folders.size >= MAX_CHAT_FOLDERS
                // Saving is disabled while a save runs, which keeps a second tap from starting a
                // parallel onSave with a stale list.
                Button(
                    enabled = canSave && !atCreateLimit && !saving,
                    onClick = {
                        val current = editing
                        val newFolder = ChatFolder(
                            id = current?.id ?: UUID.randomUUID().toString(),
                            name = name.trim(),
                            emoji = emoji.trim().takeIf { it.isNotEmpty() },
                            order = current?.order ?: folders.size,
                            rules = ChatFolderRules(
                                include = selectedSystemRules.toList(),
                                includeChatIds = selectedChatIds.toList(),
                                excludeChatIds = excludeChatIds,
                            ),
                        )
                        val next = if (current != null) {
                            // Editing replaces the folder in place by id, so its list position and
                            // order are kept.
                            folders.map { if (it.id == current.id) newFolder else it }
                        } else {
                            // A new folder is appended with order equal to the current count. With
                            // three folders it gets order 3 and sorts last.
                            folders + newFolder
                        }
                        persist(next)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner replaces the label while saving, so the button keeps its size
                    // and shows progress.
                    if (saving) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    ) else Text(stringResource(R.string.folders_save))
                }
                Spacer(Modifier.height(16.dp))
            }
            // Emoji picker bottom sheet, shown only while [emojiPickerOpen] is true.
            if (emojiPickerOpen) {
                val pickerTitle = stringResource(R.string.folders_emoji_picker_title)
                // Picking an emoji sets the draft and closes the picker in one step. Dismissing
                // closes it without changing the emoji.
                ElsalorEmojiPickerBottomSheet(
                    onEmojiPicked = { picked -> emoji = picked; emojiPickerOpen = false },
                    onDismiss = { emojiPickerOpen = false },
                    title = pickerTitle,
                )
            }
        }
    }
}

/**
 * Pairs each system rule type string stored in ChatFolderRules.include with the label shown on its
 * chip. The order of this list is the order of the chips in the form.
 */
private val RULE_CHIPS = listOf(
    RuleChip("unread", R.string.folders_rule_unread),
    RuleChip("groups", R.string.folders_rule_groups),
    RuleChip("channels", R.string.folders_rule_channels),
    RuleChip("contacts", R.string.folders_rule_contacts),
)
