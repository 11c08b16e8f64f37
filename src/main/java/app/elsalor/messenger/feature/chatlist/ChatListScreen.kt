package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private fun chatListScreenLambda9(state: MutableState<String>): String = state.value

private fun chatListScreenLambda12(state: MutableState<Boolean>): Boolean = state.value

private fun chatListScreenLambda13(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun chatListScreenLambda15(state: MutableState<ChatItem?>): ChatItem? = state.value

private fun chatListScreenLambda18(state: MutableState<ChatItem?>): ChatItem? = state.value

internal fun chatListScreenLambda21(state: MutableState<String?>): String? = state.value

private fun chatListScreenLambda24(state: MutableState<List<PublicChatSearchResult>>): List<PublicChatSearchResult> = state.value

private fun chatListScreenLambda27(state: MutableState<List<UserSearchResult>>): List<UserSearchResult> = state.value

private fun chatListScreenLambda30(state: MutableState<Boolean>): Boolean = state.value

private fun chatListScreenLambda31(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatListScreenLambda33(state: MutableState<Boolean>): Boolean = state.value

private fun chatListScreenLambda34(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun chatListScreenLambda36(state: MutableState<String?>): String? = state.value

internal fun chatListScreenLambda39(state: MutableState<String?>): String? = state.value

private fun chatListScreenLambda42(state: MutableState<Int>): Int = state.value

private fun chatListScreenLambda43(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun chatListScreenLambda45(state: MutableState<Int>): Int = state.value

private fun chatListScreenLambda46(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun chatListScreenLambda48(state: MutableState<Boolean>): Boolean = state.value

private fun chatListScreenLambda49(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatListScreenLambda51(state: MutableState<Boolean>): Boolean = state.value

private fun chatListScreenLambda52(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatListScreenLambda54(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

// Marks the group or direct chat as opening, runs the operation and offers a retry when it fails.
internal fun chatListScreenOpenResult(
    scope: kotlinx.coroutines.CoroutineScope,
    retryOpen: MutableState<(() -> Unit)?>,
    joiningPublicGroupId: MutableState<String?>,
    startingDirectUsername: MutableState<String?>,
    id: String,
    group: Boolean,
    operation: suspend () -> Unit,
) {
    // Any retry left over from an earlier failure is cleared first, so it is not offered while a
    // new attempt is running.
    retryOpen.value = null
    // Only the marker matching the chat kind is set; the other keeps whatever value it has.
    if (group) joiningPublicGroupId.value = id else startingDirectUsername.value = id
    scope.launch {
        try {
            operation()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // The retry calls this function again with the same arguments, so it clears itself and
            // sets the opening marker again before it runs the operation.
            retryOpen.value = {
                chatListScreenOpenResult(
                    scope, retryOpen, joiningPublicGroupId, startingDirectUsername, id, group, operation,
                )
            }
        } finally {
            // This runs on success, failure and cancellation, so the opening marker never outlives
            // the attempt. On failure it is cleared after the retry has been stored.
            if (group) joiningPublicGroupId.value = null else startingDirectUsername.value = null
        }
    }
}

@Composable
private fun ChatListNavigationButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Menu, contentDescription = null)
    }
}

@Composable
private fun RowScope.ChatListTopBarActions(
    onAction: (() -> Unit)?,
    searchActive: Boolean,
    onSearch: () -> Unit,
) {
    // The overflow button appears only when there is an action to run.
    if (onAction != null) {
        IconButton(onClick = onAction) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
    }
    // The search button is hidden while search is already active.
    if (!searchActive) {
        IconButton(onClick = onSearch) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    }
}

// Stores the new query before passing it on.
private fun chatListScreenOnQueryChange(onQueryChange: (String) -> Unit, query: MutableState<String>, text: String) {
    chatListScreenLambda10(query, text)
    onQueryChange(text)
}

@Composable
private fun ChatListFilterRow(
    filters: List<Pair<ChatListFilter, Int>>,
    selected: ChatListFilter,
    onSelected: (ChatListFilter) -> Unit,
    folders: List<ChatFolder>,
    selectedFolderId: String?,
    onFolderSelected: (ChatFolder) -> Unit,
    onManageFolders: () -> Unit,
) {
    LazyRow {
        items(filters, key = { it.first.name }) { (filter, label) ->
            FilterChip(selected = selected == filter && selectedFolderId == null, onClick = { onSelected(filter) }, label = { Text(stringResource(label), maxLines = 1) })
        }
        // Folder keys start with "folder:" to keep them apart from the filter keys, which are enum
        // names.
        items(folders, key = { "folder:${it.id}" }) { folder ->
            val selected = selectedFolderId == folder.id
            FilterChip(selected = selected, onClick = { onFolderSelected(folder) }, label = { Text(folder.name, maxLines = 1) })
        }
        item(key = "folder:manage") {
            Surface(
                onClick = onManageFolders,
                modifier = Modifier.animateItem().height(34.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(17.dp)),
                shape = RoundedCornerShape(17.dp),
                color = MaterialTheme.colorScheme.background,
            ) {
                Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.folder_create_action))
                }
            }
        }
    }
}
