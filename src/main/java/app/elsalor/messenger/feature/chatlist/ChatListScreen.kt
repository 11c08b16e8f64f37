/*
 * Draws the chat list screen and keeps its UI state in MutableState holders reached through small
 * read and write helpers. ChatListScreen feeds the query, filter and selected folder into
 * filterChatList. Two LaunchedEffects debounce the query and call the caller's public-chat and
 * people searches, setting results, loading and failure flags. Swipes, the long-press menu and the
 * delete dialog share holders for the open swipe id, the menu chat and the chat awaiting deletion.
 * Opening a search result goes through chatListScreenOpenResult, which marks a busy id and stores
 * a retry when the open fails.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomSheet
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.core.designsystem.component.ElsalorDialog
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTextFieldStyle
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.theme.ElsalorElevation
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reading the holder's value inside a composable registers the read, so ChatListScreen recomposes
 * whenever the query text changes. The other read helpers below work the same way.
 */
private fun readSearchQuery(state: MutableState<String>): String = state.value

/**
 * Serves both the create-menu flag and the username-dialog flag. A true value makes ChatListScreen
 * draw that overlay on the next composition.
 */
private fun readShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * The create button sets this to true when the direct choice should open the built-in username
 * dialog. It goes back to false on dismiss or after a chat was started.
 */
private fun writeShowNewChatDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun chatListScreenLambda15(state: MutableState<ChatItem?>): ChatItem? = state.value

/**
 * A non-null chat here is what makes ChatListScreen draw the delete confirmation, and the dialog's
 * dismiss clears it again.
 */
private fun readChatToDelete(state: MutableState<ChatItem?>): ChatItem? = state.value

internal fun chatListScreenLambda21(state: MutableState<String?>): String? = state.value

/**
 * The results holders are remembered with the query as key, so each new query starts from an empty
 * list until its search returns.
 */
private fun readPublicResults(state: MutableState<List<PublicChatSearchResult>>): List<PublicChatSearchResult> = state.value

private fun readUserResults(state: MutableState<List<UserSearchResult>>): List<UserSearchResult> = state.value

/**
 * Unlike the results, the loading flags are remembered without a key and persist across queries.
 * Each search effect clears its own flag, either on the early return for short queries or in its
 * finally block.
 */
private fun readPublicSearchLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writePublicSearchLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUserSearchLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeUserSearchLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Non-null while a direct chat with this username is being started. ChatListScreen disables every
 * people row until it returns to null.
 */
internal fun readStartingDirectUsername(state: MutableState<String?>): String? = state.value

/**
 * Holds the id of the public chat being joined. Only the row with that id shows its button as
 * loading, while people rows stay disabled as long as it is set.
 */
internal fun readJoiningPublicGroupId(state: MutableState<String?>): String? = state.value

/**
 * The retry keys are keys of the search effects. Raising one restarts that search for the
 * unchanged query, and this is how the retry buttons work.
 */
private fun readPublicRetryKey(state: MutableState<Int>): Int = state.value

private fun chatListScreenLambda43(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readUserRetryKey(state: MutableState<Int>): Int = state.value

private fun chatListScreenLambda46(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * Failure flags are keyed by the query, so typing a new query hides an old failure row. Each
 * effect also clears its flag before a new attempt.
 */
private fun readPublicSearchFailed(state: MutableState<Boolean>): Boolean = state.value

private fun writePublicSearchFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUserSearchFailed(state: MutableState<Boolean>): Boolean = state.value

private fun writeUserSearchFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Holds a closure that repeats the last failed open. While it is set, ChatListScreen shows an
 * error row whose retry button calls it.
 */
private fun readRetryOpen(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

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
    // Clearing the old retry first removes the failure row as soon as a new attempt starts,
    // whether the user started it or the retry itself did.
    retryOpen.value = null
    // Group opens mark joiningPublicGroupId and direct opens mark startingDirectUsername. The
    // result rows read these to show loading and to disable their buttons.
    if (group) joiningPublicGroupId.value = id else startingDirectUsername.value = id
    // The scope comes from rememberCoroutineScope in ChatListScreen, so the work is cancelled when
    // the screen leaves composition.
    scope.launch {
        try {
            operation()
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps coroutine cancellation from counting as a failed open, so a
            // cancelled attempt offers no retry.
            throw cancelled
        } catch (error: Exception) {
            // The retry calls this function again with the same arguments. For example, a failed
            // join of group "g1" stores a closure that clears the retry, marks "g1" busy again and
            // relaunches the same operation.
            retryOpen.value = {
                chatListScreenOpenResult(
                    scope, retryOpen, joiningPublicGroupId, startingDirectUsername, id, group, operation,
                )
            }
        } finally {
            // Runs on success, failure and cancellation, so the busy marker never outlives the
            // attempt and the rows become usable again.
            if (group) joiningPublicGroupId.value = null else startingDirectUsername.value = null
        }
    }
}

/**
 * Plain menu icon button with no content description; the click goes straight to the caller.
 */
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
    // The overflow button is drawn only when the caller passes an action.
    if (onAction != null) {
        IconButton(onClick = onAction) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
    }
    // The search button is drawn only while searchActive is false.
    if (!searchActive) {
        IconButton(onClick = onSearch) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    }
}

// Stores the new query before passing it on.
private fun chatListScreenOnQueryChange(onQueryChange: (String) -> Unit, query: MutableState<String>, text: String) {
    // The local holder is written first so the text field receives the new text on the next
    // composition. Then the caller is told of the same text.
    writeSearchQuery(query, text)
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
        // Chips are keyed by the enum name. A filter chip counts as selected only when no folder
        // is selected. This mirrors filterChatList, where a selected folder replaces the filter
        // entirely.
        items(filters, key = { it.first.name }) { (filter, label) ->
            FilterChip(selected = selected == filter && selectedFolderId == null, onClick = { onSelected(filter) }, label = { Text(stringResource(label), maxLines = 1) })
        }
        // The "folder:" prefix keeps folder keys apart from the enum-name keys of the filter
        // chips, since all items share one LazyRow key space.
        items(folders, key = { "folder:${it.id}" }) { folder ->
            val selected = selectedFolderId == folder.id
            // The label puts the emoji and a space before the name, or shows the name alone when
            // the emoji is null. For example, emoji "*" and name "Work" give "* Work".
            FilterChip(selected = selected, onClick = { onFolderSelected(folder) }, label = { Text(folder.emoji?.let { "$it ${folder.name}" } ?: folder.name, maxLines = 1) })
        }
        // The fixed key keeps the add chip as the last item, however many folders come before it.
        item(key = "folder:manage") {
            // A corner radius of half the 34dp height (17dp) makes the chip a full pill. The
            // border uses the same shape, so it follows the rounded edge.
            Surface(
                onClick = onManageFolders,
                modifier = Modifier.animateItem().height(34.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(17.dp)),
                shape = RoundedCornerShape(17.dp),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The add icon carries a content description because this chip shows no text
                // label. The horizontal padding alone sets the chip's width around it.
                Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.folders_create))
                }
            }
        }
    }
}

internal fun writeSearchQuery(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Writes the dialog's own query holder, which is separate from the list's search query.
 */
private fun setNewChatQuery(queryState: MutableState<String>, query: String) {
    queryState.value = query
}

// State accessors shared by the row actions (swipe, context menu, delete confirmation).
internal fun readOpenSwipeChatId(state: MutableState<String?>): String? = state.value

/**
 * One nullable id can name only one chat at a time, so at most one row can be marked as having its
 * swipe actions open.
 */
internal fun writeOpenSwipeChatId(state: MutableState<String?>, chatId: String?) {
    state.value = chatId
}

internal fun readContextMenuChat(state: MutableState<ChatItem?>): ChatItem? = state.value

/**
 * Non-null while the long-press menu belongs to that chat. Each menu entry writes null before it
 * acts.
 */
internal fun writeContextMenuChat(state: MutableState<ChatItem?>, chat: ChatItem?) {
    state.value = chat
}

/**
 * Setting a chat here does not delete it. It only opens the confirmation dialog, and deletion
 * happens on confirm.
 */
internal fun writeChatToDelete(state: MutableState<ChatItem?>, chat: ChatItem?) {
    state.value = chat
}

// Row actions of ChatListItemContent, built from the action classes of this package.
internal fun swipeOpenToggle(chat: ChatItem, openSwipeChatId: MutableState<String?>): (Boolean) -> Unit =
    SwipeOpenToggleAction(chat, openSwipeChatId)

/**
 * Each helper here returns an action object typed as a plain function, so the action class must
 * implement that function type. The object receives the chat and the holders it works on.
 */
internal fun chatClickAction(
    chat: ChatItem,
    onChatClick: (ChatItem) -> Unit,
    openSwipeChatId: MutableState<String?>,
): () -> Unit = ChatClickAction(chat, onChatClick, openSwipeChatId)

internal fun contextMenuOpen(chat: ChatItem, contextMenuChat: MutableState<ChatItem?>): () -> Unit =
    ContextMenuOpenAction(chat, contextMenuChat)

internal fun contextMenuDismiss(chat: ChatItem, contextMenuChat: MutableState<ChatItem?>): () -> Unit =
    ContextMenuCloseAction(chat, contextMenuChat)

internal fun pinChatAction(
    pinChat: (String, Boolean) -> Unit,
    chat: ChatItem,
    openSwipeChatId: MutableState<String?>,
): () -> Unit = PinChatAction(pinChat, chat, openSwipeChatId)

internal fun muteChatAction(
    muteChat: (String, Boolean) -> Unit,
    chat: ChatItem,
    openSwipeChatId: MutableState<String?>,
): () -> Unit = MuteChatAction(muteChat, chat, openSwipeChatId)

internal fun deleteChatAction(
    chat: ChatItem,
    openSwipeChatId: MutableState<String?>,
    chatToDelete: MutableState<ChatItem?>,
): () -> Unit = DeleteChatAction(chat, openSwipeChatId, chatToDelete)

// Context-menu entries of ChatItemMenuContent. Each click closes the menu before it acts.
internal fun archiveChatClick(
    onArchiveChat: (String, Boolean) -> Unit,
    chat: ChatItem,
    contextMenuChat: MutableState<ChatItem?>,
): () -> Unit = {
    writeContextMenuChat(contextMenuChat, null)
    onArchiveChat(chat.id, !chat.isArchived)
}

/**
 * Passes the opposite of the current flag, so the entry toggles. For example, a pinned chat leads
 * to onPinChat(id, false).
 */
internal fun pinChatClick(
    onPinChat: (String, Boolean) -> Unit,
    chat: ChatItem,
    contextMenuChat: MutableState<ChatItem?>,
): () -> Unit = {
    writeContextMenuChat(contextMenuChat, null)
    onPinChat(chat.id, !chat.isPinned)
}

/**
 * The same toggle applies to muting: a muted chat leads to onMuteChat(id, false), and an unmuted
 * one to onMuteChat(id, true).
 */
internal fun muteChatClick(
    onMuteChat: (String, Boolean) -> Unit,
    chat: ChatItem,
    contextMenuChat: MutableState<ChatItem?>,
): () -> Unit = {
    writeContextMenuChat(contextMenuChat, null)
    onMuteChat(chat.id, !chat.isMuted)
}

/**
 * Moves the chat from the menu holder into the delete holder. The menu closes and the confirmation
 * dialog opens in the same step.
 */
internal fun deleteChatClick(
    chat: ChatItem,
    contextMenuChat: MutableState<ChatItem?>,
    chatToDelete: MutableState<ChatItem?>,
): () -> Unit = {
    writeContextMenuChat(contextMenuChat, null)
    writeChatToDelete(chatToDelete, chat)
}

/**
 * Picks the label by the current state, so an archived chat offers unarchive and any other chat
 * offers archive.
 */
internal fun archiveMenuText(chat: ChatItem): @Composable () -> Unit = {
    Text(stringResource(if (chat.isArchived) R.string.chatlist_unarchive else R.string.chatlist_archive_action))
}

internal fun archiveMenuIcon(chat: ChatItem): @Composable () -> Unit = {
    Icon(if (chat.isArchived) Icons.Outlined.Unarchive else Icons.Outlined.Archive, contentDescription = null)
}

internal fun pinMenuText(chat: ChatItem): @Composable () -> Unit = {
    Text(stringResource(if (chat.isPinned) R.string.chatlist_action_unpin else R.string.chatlist_action_pin))
}

/**
 * Takes no chat, so one stored composable serves every menu. Only the pin label reflects the
 * pinned state.
 */
internal fun pinMenuIcon(): @Composable () -> Unit = ComposableSingletonsChatListScreenKt.pinIcon

internal fun muteMenuText(chat: ChatItem): @Composable () -> Unit = {
    Text(stringResource(if (chat.isMuted) R.string.chatlist_action_unmute else R.string.chatlist_action_mute))
}

/**
 * The icon shows the state a click would lead to: a muted chat gets the notifications icon, and an
 * unmuted one gets the notifications-off icon.
 */
internal fun muteMenuIcon(chat: ChatItem): @Composable () -> Unit = {
    Icon(if (chat.isMuted) Icons.Filled.Notifications else Icons.Filled.NotificationsOff, contentDescription = null)
}

internal fun deleteMenuText(): @Composable () -> Unit = ComposableSingletonsChatListScreenKt.deleteChatText

internal fun deleteMenuIcon(): @Composable () -> Unit = ComposableSingletonsChatListScreenKt.deleteChatIcon

// Swipe-action glyphs.
private fun PinPixel24(): ImageVector = Icons.Filled.PushPin

/**
 * A getter, so the icon is looked up on each read rather than stored in a field.
 */
private val Delete: ImageVector
    get() = Icons.Filled.Delete

/**
 * The chat list: search over the chats plus public groups/channels and people, the filter and
 * folder row, swipe actions and a long-press menu on each chat (pin, mute, archive, delete), and the
 * create button that opens the new chat / group / channel choices. All data comes from the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    state: ChatListUiState,
    onChatClick: (ChatItem) -> Unit,
    onSearch: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onNewDirectChat: (() -> Unit)? = null,
    onNewGroup: (() -> Unit)? = null,
    onNewChannel: (() -> Unit)? = null,
    onPinChat: ((String, Boolean) -> Unit)? = null,
    onMuteChat: ((String, Boolean) -> Unit)? = null,
    onArchiveChat: ((String, Boolean) -> Unit)? = null,
    onDeleteChat: ((String) -> Unit)? = null,
    onSearchPublicGroups: (suspend (String) -> List<PublicChatSearchResult>)? = null,
    onJoinPublicGroup: (suspend (String) -> String)? = null,
    onJoinedPublicGroup: ((String, String) -> Unit)? = null,
    onOpenChannelPreview: ((String, String) -> Unit)? = null,
    onSearchUsers: (suspend (String) -> List<UserSearchResult>)? = null,
    onStartDirectChat: (suspend (String) -> String)? = null,
    onDirectChatStarted: ((String, String) -> Unit)? = null,
    chatFilter: ChatListFilter = ChatListFilter.All,
    onFilterSelected: (ChatListFilter) -> Unit = {},
    folders: List<ChatFolder> = emptyList(),
    selectedFolderId: String? = null,
    onFolderSelected: (String?) -> Unit = {},
    onEditFolder: () -> Unit = {},
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    contentPadding: PaddingValues = PaddingValues(0.dp),
    showArchive: Boolean = false,
    archiveEntry: ChatItem? = null,
    onArchiveClick: (() -> Unit)? = null,
) {
    // Sorting reruns only when the folders list changes, compared by equality as remember keys
    // are.
    val orderedFolders = remember(folders) { folders.sortedWith(FolderOrderComparator()) }
    // An id with no matching folder yields null. That null then behaves as if no folder were
    // selected, both in filterChatList and in the empty-folder pane.
    val selectedFolder = orderedFolders.firstOrNull { it.id == selectedFolderId }
    val searchQueryState = remember { mutableStateOf("") }
    // Reading the query here subscribes the screen to it, and several holders below are remembered
    // with this value as their key.
    val searchQuery = readSearchQuery(searchQueryState)
    // The five holders starting here are remembered without keys. They survive query changes and
    // reset only when the screen leaves composition.
    val showNewChatActionMenu = remember { mutableStateOf(false) }
    val showNewChatDialog = remember { mutableStateOf(false) }
    val openSwipeChatId = remember { mutableStateOf<String?>(null) }
    val contextMenuChat = remember { mutableStateOf<ChatItem?>(null) }
    val chatToDelete = remember { mutableStateOf<ChatItem?>(null) }
    // Search-dependent state starts over whenever the query changes.
    val publicResultsState = remember(searchQuery) { mutableStateOf<List<PublicChatSearchResult>>(emptyList()) }
    val userResultsState = remember(searchQuery) { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    // The loading and busy holders stay unkeyed; the search effects and chatListScreenOpenResult
    // reset them themselves.
    val publicSearchLoading = remember { mutableStateOf(false) }
    val userSearchLoading = remember { mutableStateOf(false) }
    val joiningPublicGroupId = remember { mutableStateOf<String?>(null) }
    val startingDirectUsername = remember { mutableStateOf<String?>(null) }
    // Shared by the public and direct open actions, so their coroutines are tied to this screen.
    val scope = rememberCoroutineScope()
    // Starts at zero. Only a change in the value matters, because it is read as an effect key.
    val publicRetryKey = remember { mutableStateOf(0) }
    val userRetryKey = remember { mutableStateOf(0) }
    // Keyed by the query, so a new query starts with no failure and no pending retry of an open.
    val publicSearchFailed = remember(searchQuery) { mutableStateOf(false) }
    val userSearchFailed = remember(searchQuery) { mutableStateOf(false) }
    val retryOpen = remember(searchQuery) { mutableStateOf<(() -> Unit)?>(null) }
    val listState = rememberLazyListState()
    val publicResults = readPublicResults(publicResultsState)
    val userResults = readUserResults(userResultsState)

    // Recomputed only when one of the four keys changes. Loading, Error and Empty states give an
    // empty list, so only Content contributes chats.
    val chats = remember(state, searchQuery, chatFilter, selectedFolder) {
        if (state is ChatListUiState.Content) {
            filterChatList(state.chats, searchQuery, chatFilter, selectedFolder)
        } else {
            emptyList()
        }
    }

    // Under the Channels filter the public results are narrowed to channels too. For example,
    // results of one group and one channel keep only the channel.
    val filteredPublicResults = if (chatFilter == ChatListFilter.Channels) {
        publicResults.filter { it.isChannel }
    } else {
        publicResults
    }

    // Changing the filter or folder jumps back to the first item, so the new list does not open
    // mid-scroll.
    LaunchedEffect(chatFilter, selectedFolderId) {
        listState.scrollToItem(0)
    }

    // Read once here so the top bar's container and scrolled colors both match the screen
    // background.
    val background = MaterialTheme.colorScheme.background

    // The effect restarts whenever the query, the retry key or the search callback changes, and a
    // restart cancels the running one, including its delay. Typing again within 300 ms therefore
    // drops the pending search, which is what makes the delay a debounce.
    LaunchedEffect(searchQuery, readPublicRetryKey(publicRetryKey), onSearchPublicGroups) {
        val query = searchQuery.trim()
        val search = onSearchPublicGroups
        // Queries shorter than two characters after trimming skip the search. For example, " a "
        // becomes "a", length 1, so the results are cleared and loading stops.
        if (search == null || query.length < 2) {
            publicResultsState.value = emptyList()
            writePublicSearchLoading(publicSearchLoading, false)
            return@LaunchedEffect
        }
        // Loading turns on before the debounce delay, so the spinner shows while the effect waits.
        // The old failure flag is cleared for this attempt.
        writePublicSearchLoading(publicSearchLoading, true)
        writePublicSearchFailed(publicSearchFailed, false)
        // Debounce typing before querying.
        delay(300)
        try {
            // Results are replaced only on success. A failure keeps whatever the holder had, which
            // is empty for a new query because the holder is keyed by it.
            publicResultsState.value = search(query)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Marks the failure for the error row. Its retry button raises publicRetryKey, which
            // reruns this effect with the same query.
            writePublicSearchFailed(publicSearchFailed, true)
        } finally {
            // Also runs when a newer query cancels this one; the restarted effect then turns
            // loading on again.
            writePublicSearchLoading(publicSearchLoading, false)
        }
    }

    LaunchedEffect(searchQuery, readUserRetryKey(userRetryKey), onSearchUsers) {
        // People search also drops every leading '@' after trimming. For example, "@@al" becomes
        // "al", length 2, so it runs, while "@a" becomes "a" and is skipped.
        val query = searchQuery.trim().trimStart('@')
        val search = onSearchUsers
        if (search == null || query.length < 2) {
            userResultsState.value = emptyList()
            writeUserSearchLoading(userSearchLoading, false)
            return@LaunchedEffect
        }
        // Follows the same sequence as the public search: loading on, failure cleared, a 300 ms
        // wait that a restart cancels, then the call.
        writeUserSearchLoading(userSearchLoading, true)
        writeUserSearchFailed(userSearchFailed, false)
        // Debounce typing before querying.
        delay(300)
        try {
            userResultsState.value = search(query)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The people failure row's retry raises userRetryKey to rerun this effect.
            writeUserSearchFailed(userSearchFailed, true)
        } finally {
            writeUserSearchLoading(userSearchLoading, false)
        }
    }

    // The Box lets the create button and the snackbar host sit on top of the column at its bottom
    // edge.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The archive view shows the archive title; otherwise a fixed app name is shown.
            ElsalorTopBar(
                title = if (showArchive) {
                    stringResource(R.string.chatlist_archive)
                } else {
                    "Elsalor"
                },
                titleStyle = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                ),
                // In the archive the back arrow returns to the chat list.
                navigationIcon = if (showArchive && onArchiveClick != null) {
                    {
                        IconButton(onClick = onArchiveClick) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chatlist_back))
                        }
                    }
                } else {
                    null
                },
                actions = {
                    // Without an archive row in the list, the archive opens from the top bar.
                    if (!showArchive && archiveEntry == null && onArchiveClick != null) {
                        IconButton(onClick = onArchiveClick) {
                            Icon(
                                Icons.Outlined.Archive,
                                contentDescription = stringResource(R.string.chatlist_archive),
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = background,
                    scrolledContainerColor = background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                    actionIconContentColor = MaterialTheme.colorScheme.onBackground,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )

            // The field is disabled only in the Loading state. In Error and Empty it still accepts
            // a query, and with Empty a query brings up the search sections.
            ElsalorTextField(
                value = searchQuery,
                onValueChange = { chatListScreenOnQueryChange(onSearch, searchQueryState, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = stringResource(R.string.chatlist_search_placeholder),
                style = ElsalorTextFieldStyle.Search,
                enabled = state !is ChatListUiState.Loading,
            )

            // The filter and folder chips are hidden in the archive view, but filterChatList still
            // applies whatever filter and folder are passed in.
            if (!showArchive) {
                Box(modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp)) {
                    ChatListFilterRow(
                        filters = CHAT_LIST_FILTERS,
                        selected = chatFilter,
                        onSelected = { filter -> ClearFolderAndFilterAction(onFolderSelected, onFilterSelected, filter)() },
                        folders = orderedFolders,
                        selectedFolderId = selectedFolderId,
                        onFolderSelected = { folder -> SelectFolderAction(onFolderSelected, folder)() },
                        onManageFolders = onEditFolder,
                    )
                }
            }

            // Failure rows sit between the chips and the list: one for each search and one for a
            // failed open, each with its own retry.
            if (readPublicSearchFailed(publicSearchFailed)) {
                // Raising the key restarts the public search effect, which clears this flag before
                // it tries again.
                SearchFailure(R.string.public_search_failed) { incrementCounter(publicRetryKey) }
            }

            if (readUserSearchFailed(userSearchFailed)) {
                SearchFailure(R.string.people_search_failed) { incrementCounter(userRetryKey) }
            }

            readRetryOpen(retryOpen)?.let { retry ->
                SearchFailure(R.string.chat_open_failed, retry)
            }

            // These combine both searches, so the empty-result panes below wait until neither
            // search is loading and neither has failed.
            val searching = readPublicSearchLoading(publicSearchLoading) || readUserSearchLoading(userSearchLoading)
            val searchFailed = readPublicSearchFailed(publicSearchFailed) || readUserSearchFailed(userSearchFailed)
            Box(modifier = Modifier.fillMaxSize()) {
                // The first matching branch wins, so the order matters. For example, a Content
                // state with a selected folder, no matching chats and a blank query shows the
                // empty-folder pane even in the archive or under Channels.
                when {
                    state is ChatListUiState.Content && selectedFolder != null && chats.isEmpty() &&
                        searchQuery.isBlank() -> ElsalorStatePane(
                        title = stringResource(R.string.folders_empty_chats, selectedFolder.name),
                        message = "",
                        actionLabel = stringResource(R.string.folders_edit_rules),
                        onAction = onEditFolder,
                    )
                    // The folder branch above requires Content, so Loading and Error always reach
                    // their own panes.
                    state is ChatListUiState.Loading -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_loading_title),
                        message = stringResource(R.string.chatlist_loading_message),
                        loading = true,
                    )
                    state is ChatListUiState.Error -> ElsalorStatePane(
                        title = state.title,
                        message = state.message,
                        actionLabel = stringResource(R.string.chatlist_action_retry),
                        onAction = onRetry,
                    )
                    // The empty-archive pane needs a blank query. With a query, the later branches
                    // decide what is shown.
                    state is ChatListUiState.Content && showArchive && chats.isEmpty() && searchQuery.isBlank() ->
                        ElsalorStatePane(
                            title = stringResource(R.string.chatlist_archive_empty),
                            message = "",
                        )
                    // Channels with no chats and no query get their own pane, ahead of the general
                    // empty-search checks.
                    state is ChatListUiState.Content && chats.isEmpty() && searchQuery.isBlank() &&
                        chatFilter == ChatListFilter.Channels -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_channels_title),
                        message = stringResource(R.string.chatlist_empty_channels_message),
                    )
                    // With a query, this branch and the next show "nothing found" only after both
                    // searches are idle and neither failed. While one is loading, the list branch
                    // shows its spinner instead.
                    state is ChatListUiState.Content && chats.isEmpty() && filteredPublicResults.isEmpty() &&
                        userResults.isEmpty() && !searchFailed && !searching && !searchQuery.isBlank() &&
                        chatFilter == ChatListFilter.Channels -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_public_channels_title),
                        message = stringResource(R.string.chatlist_empty_public_channels_message),
                    )
                    state is ChatListUiState.Content && chats.isEmpty() && filteredPublicResults.isEmpty() &&
                        userResults.isEmpty() && !searchFailed && !searching && !searchQuery.isBlank() -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_search_title),
                        message = stringResource(R.string.chatlist_empty_search_message),
                    )
                    // A query still lists public chats and people when the user has no chats yet.
                    state is ChatListUiState.Empty && searchQuery.isBlank() -> ElsalorStatePane(
                        title = state.title,
                        message = state.message,
                    )
                    // Empty reaches here only with a query. It then shows just the search
                    // sections, because chats is empty for every state other than Content.
                    state is ChatListUiState.Content || state is ChatListUiState.Empty -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = contentPadding,
                    ) {
                        // The archive row shows only without a query, so it never sits above
                        // search results.
                        if (archiveEntry != null && onArchiveClick != null && searchQuery.isBlank()) {
                            // The fixed key keeps the archive row first and distinct from chat
                            // keys.
                            item(key = "archive-entry") {
                                ElsalorChatListItem(
                                    title = archiveEntry.name,
                                    preview = archiveEntry.preview,
                                    timestamp = archiveEntry.timestamp,
                                    onClick = onArchiveClick,
                                    unreadCount = archiveEntry.unreadCount,
                                )
                            }
                        }
                        // People search is hidden while only channels are listed.
                        val showUsers = chatFilter != ChatListFilter.Channels && searchQuery.isNotBlank() &&
                            (readUserSearchLoading(userSearchLoading) || userResults.isNotEmpty())
                        if (showUsers) {
                            item(key = "user-search-title", content = ComposableSingletonsChatListScreenKt.peopleSectionTitle)
                            if (readUserSearchLoading(userSearchLoading)) {
                                item(key = "user-search-loading", content = ComposableSingletonsChatListScreenKt.userSearchLoadingItem)
                            }
                            // The "user-" prefix keeps a user and a public chat with the same id apart.
                            items(userResults, key = { "user-${it.id}" }) { user ->
                                UserResultRow(
                                    result = user,
                                    onClick = remember(user, onStartDirectChat, onDirectChatStarted) {
                                        // Remembered per user and callback pair, so the row keeps
                                        // the same click object across recompositions. It receives
                                        // the same scope and holders that chatListScreenOpenResult
                                        // works with.
                                        DirectChatOpenAction(
                                            onStartDirectChat, user, onDirectChatStarted, scope, retryOpen,
                                            joiningPublicGroupId, startingDirectUsername,
                                        )
                                    },
                                    enabled = readStartingDirectUsername(startingDirectUsername) == null &&
                                        readJoiningPublicGroupId(joiningPublicGroupId) == null,
                                )
                            }
                        }
                        // Unlike people search, public results show under every filter.
                        val showPublic = searchQuery.isNotBlank() &&
                            (readPublicSearchLoading(publicSearchLoading) || filteredPublicResults.isNotEmpty())
                        // Public sections show under every filter, but under Channels the list was
                        // already narrowed to channels.
                        if (showPublic) {
                            // The title names only channels under Channels, and groups and
                            // channels otherwise.
                            item(key = "public-search-title") {
                                Text(
                                    text = stringResource(
                                        if (chatFilter == ChatListFilter.Channels) R.string.chatlist_section_public_channels
                                        else R.string.chatlist_section_public_groups_and_channels,
                                    ),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }
                            if (readPublicSearchLoading(publicSearchLoading)) {
                                item(key = "public-search-loading", content = ComposableSingletonsChatListScreenKt.publicSearchLoadingItem)
                            }
                            // The "public-" prefix keeps these keys apart from "user-" keys and
                            // from chat rows, which use their plain id.
                            items(filteredPublicResults, key = { "public-${it.id}" }) { result ->
                                PublicGroupSearchRow(
                                    result = result,
                                    isJoining = readJoiningPublicGroupId(joiningPublicGroupId) == result.id,
                                    onOpen = remember(result, onJoinedPublicGroup, onOpenChannelPreview) {
                                        // onOpen serves rows where the user is already a member.
                                        // onJoin serves the others and goes through the busy and
                                        // retry holders.
                                        OpenPublicChatAction(result, onJoinedPublicGroup, onOpenChannelPreview)
                                    },
                                    onJoin = remember(result, onJoinPublicGroup, onJoinedPublicGroup, onOpenChannelPreview) {
                                        PublicGroupOpenAction(
                                            result, onOpenChannelPreview, onJoinPublicGroup, onJoinedPublicGroup, scope,
                                            retryOpen, joiningPublicGroupId, startingDirectUsername,
                                        )
                                    },
                                )
                            }
                        }
                        // The chat rows follow the search sections and are keyed by their plain id.
                        val rowContent = ChatListItemContent(
                            items = chats,
                            onChatClick = onChatClick,
                            onPinChat = onPinChat,
                            onMuteChat = onMuteChat,
                            onDeleteChat = onDeleteChat,
                            openSwipeChatId = openSwipeChatId,
                            contextMenuChat = contextMenuChat,
                            chatToDelete = chatToDelete,
                            onArchiveChat = onArchiveChat,
                        )
                        // Items are addressed by index and keyed by chat id, so LazyColumn keeps
                        // each row's remembered state attached to its chat when the list reorders.
                        // LazyColumn requires these keys to be unique.
                        items(chats.size, key = { chats[it].id }) { index -> rowContent(this, index) }
                    }
                }
            }
        }

        // onStartDirectChat counts as the direct choice when no onNewDirectChat is given. For
        // example, onStartDirectChat plus onNewGroup makes two actions, so the button opens the
        // menu.
        val newChatActions = listOfNotNull(onNewDirectChat ?: onStartDirectChat, onNewGroup, onNewChannel)
        // The button is hidden in the archive and when no create callback exists.
        if (!showArchive && newChatActions.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 20.dp + contentPadding.calculateBottomPadding()),
            ) {
                // The direct-chat choice opens the username dialog unless the caller opens its own.
                val openDirect = onNewDirectChat
                    ?: if (onStartDirectChat != null) ({ writeShowNewChatDialog(showNewChatDialog, true) }) else null
                // With more than one action the click opens the menu; with exactly one it runs
                // that action. For example, if only onNewChannel is given, a click runs
                // onNewChannel directly.
                Button(
                    onClick = {
                        runPrimaryAction(newChatActions.size > 1, openDirect, onNewGroup, onNewChannel, showNewChatActionMenu)
                    },
                    modifier = Modifier
                        .height(56.dp)
                        .shadow(
                            elevation = 6.dp,
                            shape = RoundedCornerShape(16.dp),
                            ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.28f),
                            spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.28f),
                        ),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    content = ComposableSingletonsChatListScreenKt.newChatButtonContent,
                )
                // The menu receives openDirect, so its direct entry opens the username dialog when
                // only onStartDirectChat was given.
                if (readShown(showNewChatActionMenu)) {
                    NewChatActionMenu(
                        onDismiss = { dismissMenu(showNewChatActionMenu) },
                        onNewDirectChat = openDirect,
                        onNewGroup = onNewGroup,
                        onNewChannel = onNewChannel,
                    )
                }
            }
        }

        // The dialog needs onStartDirectChat because it calls it to start the chat.
        if (readShown(showNewChatDialog) && onStartDirectChat != null) {
            // On success the dialog closes first, and then the caller is told the new chat id and
            // title.
            NewDirectChatDialog(
                onDismiss = { writeShowNewChatDialog(showNewChatDialog, false) },
                onStartDirectChat = onStartDirectChat,
                onDirectChatStarted = { chatId, title ->
                    writeShowNewChatDialog(showNewChatDialog, false)
                    onDirectChatStarted?.invoke(chatId, title)
                },
            )
        }

        // Lifted by the same bottom padding the list uses, so snackbars clear that inset.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding()),
        )
    }

    // Drawn after the Box, outside its layout. Confirm and cancel both clear chatToDelete through
    // onDismiss.
    readChatToDelete(chatToDelete)?.let { chat ->
        DeleteChatConfirmationDialog(
            chat = chat,
            onConfirm = onDeleteChat,
            onDismiss = { chatToDelete.value = null },
        )
    }
}

/**
 * The list order sets the chip order, and each filter is paired with the string resource id of its
 * label.
 */
private val CHAT_LIST_FILTERS = listOf(
    ChatListFilter.All to R.string.chatlist_filter_all,
    ChatListFilter.Unread to R.string.chatlist_filter_unread,
    ChatListFilter.Groups to R.string.chatlist_filter_groups,
    ChatListFilter.Channels to R.string.chatlist_filter_channels,
)

/**
 * The chats the list shows: a selected folder's rules replace the filter, then the query keeps the
 * chats whose name, username or last message contains it (ignoring case).
 */
internal fun filterChatList(
    chats: List<ChatItem>,
    searchQuery: String,
    chatFilter: ChatListFilter,
    selectedFolder: ChatFolder?,
): List<ChatItem> {
    // The normalized form, with leading '@' removed, is used only for usernames. Names and
    // previews are matched against the trimmed query with any '@' kept. For example, "@anna"
    // matches username "anna_k" but matches a name only if the name itself contains "@anna".
    val normalizedQuery = searchQuery.trim().trimStart('@')
    // The first filter picks chats by folder or filter, and the second by query. A blank query
    // keeps every chat the first filter kept.
    return chats
        .filter { chat ->
            when {
                // A selected folder decides alone, so the filter chip has no effect while a folder
                // is selected.
                selectedFolder != null -> chatMatchesFolder(chat, selectedFolder)
                else -> when (chatFilter) {
                    ChatListFilter.All -> true
                    ChatListFilter.Unread -> chat.unreadCount > 0
                    // Channels are excluded here, so a chat flagged as both group and channel
                    // shows under Channels and not under Groups.
                    ChatListFilter.Groups -> chat.isGroup && !chat.isChannel
                    ChatListFilter.Channels -> chat.isChannel
                }
            }
        }
        .filter { chat ->
            searchQuery.isBlank() ||
                chat.name.contains(searchQuery.trim(), ignoreCase = true) ||
                chat.username?.contains(normalizedQuery, ignoreCase = true) == true ||
                chat.preview.contains(searchQuery.trim(), ignoreCase = true)
        }
}

/** Asks for a username and starts a direct chat with it; the dialog stays open on failure. */
@Composable
private fun NewDirectChatDialog(
    onDismiss: () -> Unit,
    onStartDirectChat: suspend (String) -> String,
    onDirectChatStarted: (String, String) -> Unit,
) {
    // Local to the dialog, so its text starts empty each time the dialog enters composition.
    val queryState = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource is a composable and cannot be called
    // inside the launched coroutine.
    val genericError = stringResource(R.string.chatlist_create_chat_error_generic)
    // Trims the text and removes one leading '@'. For example, "  @bob " becomes "bob", while
    // "@@bob" becomes "@bob".
    val query = newChatQuery(queryState).trim().removePrefix("@")
    val submit: (String) -> Unit = { username ->
        scope.launch {
            busy = true
            error = null
            try {
                // The chat id returned by onStartDirectChat is passed on together with the typed
                // username, which ChatListScreen receives as the title.
                onDirectChatStarted(onStartDirectChat(username), username)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Shows the failure's own message when it has one, otherwise the generic text; the
                // dialog stays open for another try.
                error = failure.message ?: genericError
            } finally {
                // busy is cleared in every outcome, which re-enables the field and the buttons.
                busy = false
            }
        }
    }
    // Dismissing from outside is ignored while busy, matching the disabled cancel button, so the
    // dialog cannot close mid-request.
    ElsalorDialog(
        title = stringResource(R.string.chatlist_new_chat_dialog_title),
        text = { NewChatFields(busy = busy, query = query, onSubmit = submit, error = error, queryState = queryState) },
        onDismiss = { invokeUnless(busy, onDismiss) },
        confirmButton = { NewChatSubmitButton(query = query, busy = busy, onSubmit = submit) },
        dismissButton = { NewChatCancelButton(busy = busy, onCancel = onDismiss) },
    )
}

/** Raises [counter] by one. */
internal fun incrementCounter(counter: MutableState<Int>) {
    // Each call changes the value, for example from 0 to 1, and that is enough to restart an
    // effect keyed by it.
    counter.value = counter.value + 1
}

/**
 * Opens the in-screen menu when [opensMenu] is set, otherwise runs the
 * first callback that is present.
 */
internal fun runPrimaryAction(
    opensMenu: Boolean,
    first: (() -> Unit)?,
    second: (() -> Unit)?,
    third: (() -> Unit)?,
    menuVisible: MutableState<Boolean>,
) {
    // The menu takes priority over the callbacks. Otherwise the first non-null callback in
    // argument order runs, and nothing happens when all are null.
    if (opensMenu) {
        menuVisible.value = true
    } else if (first != null) {
        first()
    } else if (second != null) {
        second()
    } else if (third != null) {
        third()
    }
}

internal fun dismissMenu(menuVisible: MutableState<Boolean>) {
    menuVisible.value = false
}

/**
 * Destructive confirm prompt for deleting a chat.  State clears
 * via the [onDismiss] callback on both confirm and cancel.
 */
@Composable
private fun DeleteChatConfirmationDialog(
    chat: ChatItem,
    onConfirm: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Confirm passes the chat id to onConfirm, if there is one, and then closes. With a null
    // onConfirm, the confirm button only closes the dialog.
    ElsalorDialog(
        title = stringResource(R.string.chatlist_delete_dialog_title),
        text = {
            Text(
                text = stringResource(R.string.chatlist_delete_dialog_message, chat.name),
            )
        },
        onDismiss = onDismiss,
        dismissButton = {
            ElsalorButton(
                text = stringResource(R.string.chatlist_delete_dialog_cancel),
                onClick = onDismiss,
                variant = ElsalorButtonVariant.Text,
                size = ElsalorButtonSize.Small,
            )
        },
        confirmButton = {
            ElsalorButton(
                text = stringResource(R.string.chatlist_delete_dialog_confirm),
                onClick = {
                    onConfirm?.invoke(chat.id)
                    onDismiss()
                },
                variant = ElsalorButtonVariant.Destructive,
                size = ElsalorButtonSize.Small,
            )
        },
    )
}

@Composable
internal fun SwipeableChatListItem(
    item: ChatItem,
    isActionsOpen: Boolean,
    onActionsOpenChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPin: (() -> Unit)?,
    onMute: (() -> Unit)?,
    onDeleteRequest: (() -> Unit)?
) {
    // Swiping is enabled only when at least one action exists.
    val canSwipe = onPin != null || onMute != null || onDeleteRequest != null
    val actionWidth = 96.dp
    // The panel is 96dp per present action. For example, pin and delete without mute give 192dp.
    val actionsWidth = actionWidth * listOfNotNull(onPin, onMute, onDeleteRequest).size
    // Converted with the current density; 192dp at density 2.0 is 384 px, the offset the row
    // slides to when open.
    val actionsWidthPx = with(LocalDensity.current) { actionsWidth.toPx() }
    // Keyed by item id, so a slot reused for another chat starts closed at 0.
    val offsetX = remember(item.id) { mutableFloatStateOf(0f) }

    // Keeps the offset in step with the caller's open flag. A row closed from outside slides back,
    // and a row that loses all its actions snaps shut.
    LaunchedEffect(isActionsOpen, actionsWidthPx, canSwipe) {
        offsetX.floatValue = if (isActionsOpen && canSwipe) -actionsWidthPx else 0f
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Drawn first and sized to the row, so the action buttons lie under the sliding
        // foreground.
        ChatListSwipeActions(
            item.isPinned,
            item.isMuted,
            actionWidth,
            onPin,
            onMute,
            onDeleteRequest,
            modifier = Modifier.matchParentSize()
        )
        // The foreground paints the background color, hiding the actions except where it has slid
        // away to the left.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(canSwipe, actionsWidthPx, isActionsOpen) {
                    // With no actions or a zero width, no drag handler is installed and the row
                    // does not move.
                    if (!canSwipe || actionsWidthPx <= 0f) return@pointerInput
                    // Drags are clamped between minus the panel width and 0, so the row only
                    // reveals to the left; with width 384 px, offset -300 plus a drag of -200
                    // gives -384. At 35% the threshold is -134.4, so releasing at -150 opens fully
                    // and releasing at -100 closes, and the result goes to onActionsOpenChange. A
                    // cancelled drag returns to the position matching isActionsOpen. The handler
                    // restarts when its keys change, so it reads the current flag.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(-actionsWidthPx, 0f)
                        },
                        onDragCancel = {
                            offsetX.floatValue = if (isActionsOpen) -actionsWidthPx else 0f
                        },
                        onDragEnd = {
                            // Snap open once dragged past 35% of the actions width
                            val openThreshold = -actionsWidthPx * 0.35f
                            val shouldOpen = offsetX.floatValue <= openThreshold
                            offsetX.floatValue = if (shouldOpen) -actionsWidthPx else 0f
                            onActionsOpenChange(shouldOpen)
                        }
                    )
                }
        ) {
            // A blank preview also hides the timestamp, and drafts get the draft prefix.
            ElsalorChatListItem(
                title = item.name,
                preview = previewText(item),
                timestamp = if (item.preview.isBlank()) "" else item.timestamp,
                onClick = onClick,
                onLongClick = onLongClick,
                displayName = item.name,
                avatarUrl = item.avatarUrl,
                unreadCount = item.unreadCount,
                isOnline = item.isOnline,
                isPinned = item.isPinned,
                isMuted = item.isMuted,
                isBlocked = item.isBlocked,
                isChannel = item.isChannel,
                isLastMessageOutgoing = item.isLastMessageOutgoing,
                isLastMessageRead = item.isLastMessageRead,
                draftPrefix = if (item.isDraft) stringResource(R.string.chatlist_draft_prefix) else null
            )
        }
    }
}

private fun swipeOffsetValue(state: MutableFloatState): Float = state.floatValue

// Turns the horizontal swipe offset into a pixel offset with no vertical shift.
private fun intOffsetFromState(
    state: MutableFloatState,
    offsetDensity: Density,
): IntOffset {
    // Rounds to the nearest pixel; for example, -134.6 becomes -135.
    val px = swipeOffsetValue(state).roundToInt()
    return IntOffset(px, 0)
}

@Composable
@Suppress("LongParameterList", "LongMethod")
private fun ChatListSwipeActions(
    isPinned: Boolean,
    isMuted: Boolean,
    actionButtonWidth: Dp,
    onPin: (() -> Unit)?,
    onMute: (() -> Unit)?,
    onDeleteRequest: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Arranged to the end, the buttons sit at the right edge that the leftward slide reveals, with
    // pin, mute and delete from left to right.
    Row(
        modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label follows the state, so a pinned chat offers unpin.
        if (onPin != null) {
            SwipeActionButton(
                label = stringResource(if (isPinned) R.string.chatlist_action_unpin else R.string.chatlist_action_pin),
                icon = {
                    Icon(
                        imageVector = PinPixel24(),
                        tint = MaterialTheme.colorScheme.onTertiaryContainer,
                        modifier = Modifier.size(20.dp),
                        contentDescription = null,
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = onPin,
            )
        }
        // As in the menu, a muted chat shows the notifications icon and the unmute label.
        if (onMute != null) {
            SwipeActionButton(
                label = stringResource(if (isMuted) R.string.chatlist_swipe_unmute else R.string.chatlist_swipe_mute),
                icon = {
                    Icon(
                        imageVector = if (isMuted) Icons.Filled.Notifications else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                onClick = onMute,
            )
        }
        // The delete icon takes its tint from LocalContentColor, which SwipeActionButton sets to
        // the error-container content color.
        if (onDeleteRequest != null) {
            SwipeActionButton(
                label = stringResource(R.string.chatlist_swipe_delete),
                icon = {
                    Icon(
                        imageVector = Delete,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = LocalContentColor.current,
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                onClick = onDeleteRequest,
            )
        }
    }
}

@Composable
private fun SwipeActionButton(
    label: String,
    icon: @Composable () -> Unit,
    width: Dp,
    containerColor: Color,
    contentColor: Color,
    onClick: (() -> Unit)?,
) {
    val base = Modifier.width(width).fillMaxHeight().background(containerColor)
    // Remembered per onClick, so the wrapper lambda is recreated only when the callback changes.
    val clickable = remember(onClick) { { onClick?.invoke(); Unit } }
    // Clicks are disabled when onClick is null. The padding is applied after clickable, so the
    // whole button width stays tappable.
    base.clickable(enabled = onClick != null, onClick = clickable)
        .padding(horizontal = 8.dp)
        .let { m ->
            Column(
                modifier = m,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Provides contentColor to the icon and the label, so an Icon or Text without its
                // own color picks it up. The pin icon sets its own tint.
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    icon()
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
}

// Icon followed by a single-line label inside a swipe action button.
@Composable
private fun SwipeActionButtonLabel(
    label: String,
    color: Color,
    content: @Composable () -> Unit,
) {
    content()
    Spacer(modifier = Modifier.size(4.dp))
    Text(
        text = label,
        color = color,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun NewChatActionMenu(
    onDismiss: () -> Unit,
    onNewDirectChat: (() -> Unit)?,
    onNewGroup: (() -> Unit)?,
    onNewChannel: (() -> Unit)?,
) {
    // Entries keep the order direct, group, channel, and an absent callback adds no entry.
    val actions = listOfNotNull(
        onNewDirectChat?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_direct_title),
                subtitle = stringResource(R.string.chatlist_new_action_direct_subtitle),
                icon = Icons.Filled.PersonAdd,
                iconTint = MaterialTheme.colorScheme.primary,
                onClick = it,
            )
        },
        onNewGroup?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_group_title),
                subtitle = stringResource(R.string.chatlist_new_action_group_subtitle),
                icon = Icons.Filled.Groups,
                iconTint = MaterialTheme.colorScheme.secondary,
                onClick = it,
            )
        },
        onNewChannel?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_channel_title),
                subtitle = stringResource(R.string.chatlist_new_action_channel_subtitle),
                icon = Icons.Filled.Campaign,
                iconTint = MaterialTheme.colorScheme.tertiary,
                onClick = it,
            )
        },
    )

    ElsalorBottomSheet(
        onDismiss = onDismiss,
        title = stringResource(R.string.chatlist_create_sheet_title),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = ElsalorSpacing.md, end = ElsalorSpacing.md, bottom = ElsalorSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
        ) {
            actions.forEach { action ->
                // Close the sheet before running the chosen action.
                val handleClick = remember(onDismiss, action) {
                    {
                        onDismiss()
                        action.onClick()
                    }
                }
                NewChatActionRow(action = action, onSelected = handleClick)
            }
        }
    }
}

@Composable
private fun NewChatActionRow(
    action: NewChatMenuAction,
    onSelected: () -> Unit,
) {
    // Wraps the content row in a clickable rounded surface; the layout itself lives in the
    // one-argument overload.
    Surface(
        onClick = onSelected,
        shape = RoundedCornerShape(ElsalorRadius.lg),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        tonalElevation = ElsalorElevation.none,
    ) {
        NewChatActionRow(action)
    }
}

@Composable
internal fun NewChatActionRow(action: NewChatMenuAction) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = ElsalorSpacing.sm, vertical = ElsalorSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 44dp tile tinted with the icon color at 14% alpha holds the icon in full color at
        // 22dp.
        Box(
            Modifier.size(44.dp).background(action.iconTint.copy(alpha = 0.14f), RoundedCornerShape(ElsalorRadius.md)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                action.icon,
                null,
                Modifier.size(22.dp),
                tint = action.iconTint,
            )
        }
        Spacer(Modifier.width(ElsalorSpacing.sm))
        // Taking the remaining width keeps the text beside the tile, and the subtitle is limited
        // to one line.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                action.title,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.size(2.dp))
            Text(
                action.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}


@Composable
private fun PublicGroupSearchRow(
    result: PublicChatSearchResult,
    isJoining: Boolean,
    onOpen: () -> Unit,
    onJoin: () -> Unit,
) {
    val title = result.name
    val subtitle = result.description
    // A blank username falls back to a generic group or channel label. For example, username
    // "news" gives "@news".
    val usernameOrFallback = result.username.takeIf { it.isNotBlank() }
        ?.let { "@$it" }
        ?: stringResource(
            if (result.isChannel) R.string.chatlist_public_channel_label
            else R.string.chatlist_public_group_label,
        )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channels get a leading campaign icon, while groups start directly with text.
        if (result.isChannel) {
            Icon(
                Icons.Filled.Campaign,
                contentDescription = null,
                modifier = Modifier.size(40.dp).padding(8.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(4.dp))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // Channels use the subscribers string and groups the members string, both filled with
            // the username label and the member count.
            Text(
                text = if (result.isChannel) {
                    stringResource(
                        R.string.chatlist_public_subscribers_count,
                        usernameOrFallback,
                        result.membersCount,
                    )
                } else {
                    stringResource(
                        R.string.chatlist_public_members_count,
                        usernameOrFallback,
                        result.membersCount,
                    )
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The description line appears only when it is non-blank, and it is cut to one line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Members get a plain open button wired to onOpen. Other rows get a primary join or view
        // button wired to onJoin, which shows loading and is disabled while this row is joining.
        if (result.isMember) {
            ElsalorButton(
                text = stringResource(R.string.chatlist_public_action_open),
                variant = ElsalorButtonVariant.Text,
                size = ElsalorButtonSize.Small,
                onClick = onOpen,
            )
        } else {
            ElsalorButton(
                text = stringResource(
                    if (result.isChannel) R.string.chatlist_public_action_view
                    else R.string.chatlist_public_action_join,
                ),
                onClick = onJoin,
                variant = ElsalorButtonVariant.Primary,
                loading = isJoining,
                enabled = !isJoining,
                size = ElsalorButtonSize.Small,
            )
        }
    }
}

@Composable
private fun previewText(item: ChatItem): String {
    // Drafts are shown as-is, without the placeholder or sender prefix.
    if (item.isDraft) {
        return item.preview
    }
    // A blank preview is replaced by the no-messages text.
    val preview = item.preview.ifBlank {
        stringResource(R.string.chatlist_preview_no_messages)
    }
    val sender = item.lastMessageSender
    // The sender prefix needs a non-blank preview, so the placeholder never gets one. For example,
    // sender "ops" and preview "done" give "ops: done".
    return if (sender != null && item.preview.isNotBlank()) {
        "$sender: $preview"
    } else {
        preview
    }
}


// Sample chats shown in the chat list preview.
private val ChatListPreviewData = listOf(
    ChatItem(
        id                     = "1",
        name                   = "Алиса",
        preview                = "Придешь сегодня вечером?",
        timestamp              = "2 мин назад",
        isOnline               = false,
        unreadCount            = 3,
        isLastMessageOutgoing  = true,
        lastMessageSender      = null,
    ),
    ChatItem(
        id                     = "2",
        name                   = "Команда Android",
        preview                = "Сборка прошла ✓",
        timestamp              = "14:32",
        isOnline               = false,
        unreadCount            = 7,
        isLastMessageOutgoing  = false,
        lastMessageSender      = "Боб",
        isPinned               = true,
    ),
    ChatItem(
        id                     = "3",
        name                   = "Боб",
        preview                = "Спасибо!",
        timestamp              = "Вчера",
        isOnline               = false,
        unreadCount            = 0,
        isLastMessageOutgoing  = true,
        lastMessageSender      = null,
    ),
    ChatItem(
        id                     = "4",
        name                   = "Команда дизайна",
        preview                = "Посмотрите новую ссылку Figma",
        timestamp              = "Вчера",
        isOnline               = false,
        unreadCount            = 12,
        isLastMessageOutgoing  = false,
        lastMessageSender      = "Маша",
    ),
    ChatItem(
        id                     = "5",
        name                   = "Карина",
        preview                = "Увидимся в понедельник!",
        timestamp              = "Понедельник",
        isOnline               = false,
        unreadCount            = 0,
        isLastMessageOutgoing  = false,
        lastMessageSender      = null,
    ),
    ChatItem(
        id                     = "6",
        name                   = "Дмитрий",
        preview                = "Запрос готов к проверке",
        timestamp              = "Понедельник",
        isOnline               = false,
        unreadCount            = 1,
        isLastMessageOutgoing  = true,
        lastMessageSender      = null,
    ),
    ChatItem(
        id                     = "7",
        name                   = "Канал релизов",
        preview                = "v2.4.0 уже доступна 🚀",
        timestamp              = "Вт",
        isOnline               = false,
        unreadCount            = 0,
        isLastMessageOutgoing  = false,
        lastMessageSender      = "CI Bot",
    ),
)

private fun newChatQuery(queryState: MutableState<String>): String = queryState.value

/**
 * Runs the action only when not busy; the dialog uses it to ignore dismissal during a request.
 */
private fun invokeUnless(busy: Boolean, action: () -> Unit) {
    if (!busy) action()
}

// Submit button of the new-chat dialog. It is enabled when the query is non-empty
// and no request is running.
@Composable
private fun NewChatSubmitButton(
    query: String,
    busy: Boolean,
    onSubmit: (String) -> Unit,
) {
    // The click checks the query again as well, so submit runs only with a non-empty username.
    ElsalorButton(
        text = stringResource(R.string.chatlist_new_chat_dialog_start),
        variant = ElsalorButtonVariant.Primary,
        size = ElsalorButtonSize.Small,
        enabled = query.isNotEmpty() && !busy,
        loading = busy,
        onClick = { if (query.isNotEmpty()) onSubmit(query) },
    )
}

// Cancel button of the new-chat dialog; disabled while a request is running.
@Composable
private fun NewChatCancelButton(
    busy: Boolean,
    onCancel: () -> Unit,
) {
    ElsalorButton(
        text = stringResource(R.string.chatlist_new_chat_dialog_cancel),
        variant = ElsalorButtonVariant.Text,
        size = ElsalorButtonSize.Small,
        enabled = !busy,
        onClick = onCancel,
    )
}

// Field block of the new-chat dialog: the query field and an optional error message.
@Suppress("LongParameterList")
@Composable
private fun NewChatFields(
    busy: Boolean,
    query: String,
    onSubmit: (String) -> Unit,
    error: String?,
    queryState: MutableState<String>,
) {
    // Remembered without keys. This works because the dialog passes the same remembered holder on
    // every composition.
    val onQueryChanged = remember { { s: String -> setNewChatQuery(queryState, s) } }
    val labelFn: @Composable () -> Unit = { Text(stringResource(R.string.chatlist_new_chat_dialog_input_label)) }
    val placeholderFn: @Composable () -> Unit =
        {
            Text(stringResource(R.string.chatlist_new_chat_dialog_input_placeholder))
        }
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    // Done on the keyboard follows the same rule as the submit button: a non-empty query and no
    // running request.
    val keyboardActions =
        KeyboardActions(
            onDone = { if (query.isNotEmpty() && !busy) onSubmit(query) },
        )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field shows the raw holder text, while submission uses the trimmed query with one
        // '@' removed.
        ElsalorOutlinedTextField(
            value = newChatQuery(queryState),
            onValueChange = onQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = labelFn,
            placeholder = placeholderFn,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
        )
        // Error message, shown below the field when present.
        error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Preview
@Composable
private fun ChatListScreenPreview() {
    // Wraps the sample chats in a Content state.
    val state = ChatListUiState.Content(ChatListPreviewData)
    // Only the four required arguments are given. No create button is drawn, and both searches
    // return early because their callbacks are null.
    ChatListScreen(state, { }, { }, { })
}

// Error text for a failed search, with a button to run it again.
@Composable
private fun SearchFailure(
    message: Int,
    retry: () -> Unit,
) {
    // message is a string resource id, resolved with stringResource below.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
          text = stringResource(message),
          modifier = Modifier.weight(1f),
          color = MaterialTheme.colorScheme.error,
        )
        TextButton(
          onClick = retry,
        ) {
          Text(
            text = stringResource(R.string.chatlist_action_retry),
          )
        }
    }
}
