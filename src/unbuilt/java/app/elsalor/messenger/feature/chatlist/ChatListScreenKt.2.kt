/*
 * Renders the chat list screen: a top bar, a search field, filter and folder chips, failure
 * banners, and a body that shows either one state pane or a lazy list of search hits and chats.
 * The caller owns the chat data and every action, through ChatListUiState and the callbacks. The
 * screen keeps only local UI state, such as the query, open menus, the pending delete and
 * in-flight opens. Typing into the search field updates searchQuery, which re-filters the local
 * chats during composition and restarts two debounced effects that fetch public groups and users
 * through suspend callbacks. Opening a search hit runs in the remembered coroutine scope, and a
 * failure shows up as a retry banner above the list.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTextFieldStyle
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.feature.chatlist.model.ChatItem

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything after onRetry is optional. A null callback hides or neutralises its control. For
 * example, a null onPinChat leaves the long-press menu without a Pin item, and if all three
 * new-chat callbacks are null, there is no add button.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(
    state: ChatListUiState,
    onChatClick: (ChatItem) -> Unit,
    onSearch: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onNewGroup: (() -> Unit)? = null,
    onNewChannel: (() -> Unit)? = null,
    onNewContact: (() -> Unit)? = null,
    onPinChat: ((String, Boolean) -> Unit)? = null,
    onMuteChat: ((String, Boolean) -> Unit)? = null,
    onDeleteChat: ((String) -> Unit)? = null,
    onSearchPublicGroups: (suspend (String) -> List<PublicChatSearchResult>)? = null,
    resolveOpenChat: (suspend (String) -> String?)? = null,
    onOpenChat: ((String, String) -> Unit)? = null,
    onJoinPublicChat: ((String, String) -> Unit)? = null,
    onSearchUsers: (suspend (String) -> List<UserSearchResult>)? = null,
    resolveUser: (suspend (String) -> String?)? = null,
    onStartDirectChat: ((String, String) -> Unit)? = null,
    chatFilter: ChatListFilter = ChatListFilter.All,
    onFilterSelected: (ChatListFilter) -> Unit = {},
    folders: List<ChatFolder> = emptyList(),
    selectedFolderId: String? = null,
    onFolderSelected: (String?) -> Unit = {},
    onEditFolder: () -> Unit = {},
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    contentPadding: PaddingValues = PaddingValues(0.dp),
    openedChat: ChatItem? = null,
    onOpenedChatDismiss: (() -> Unit)? = null,
    onRevealChat: ((String, Boolean) -> Unit)? = null,
    onNewChatDismiss: (() -> Unit)? = null,
    showArchive: Boolean = false,
    onArchiveClick: (() -> Unit)? = null,
) {
    // An id with no matching folder yields null, so the screen falls back to the chatFilter chips
    // exactly as if no folder were selected.
    val selectedFolder = folders.firstOrNull { it.id == selectedFolderId }
    var searchQuery by remember { mutableStateOf("") }
    var showNewChatActionMenu by remember { mutableStateOf(false) }
    // Holds the id of the chat whose long-press menu is open. Each row compares its own id with
    // this value, so at most one menu is expanded at a time.
    var chatMenuId by remember { mutableStateOf<String?>(null) }
    // Holds the chat waiting for delete confirmation. A non-null value shows the AlertDialog at
    // the end of the screen.
    var chatPendingAction by remember { mutableStateOf<ChatItem?>(null) }
    // Holds the single chat last revealed through its menu, so the Reveal item can tell whether to
    // reveal or hide.
    var revealedChatId by remember { mutableStateOf<String?>(null) }
    // Search-dependent state starts over whenever the query changes.
    var publicResults by remember(searchQuery) { mutableStateOf<List<PublicChatSearchResult>>(emptyList()) }
    var userResults by remember(searchQuery) { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    // The loading flags are not keyed on the query. Each search effect sets its own flag when it
    // starts and clears it when it finishes.
    var publicSearchLoading by remember { mutableStateOf(false) }
    var userSearchLoading by remember { mutableStateOf(false) }
    // Holds the key of the public hit or user being resolved. While one is set, every row of that
    // kind is unclickable, so a second open cannot start alongside it.
    var openingPublicKey by remember { mutableStateOf<String?>(null) }
    var openingUserXkasId by remember { mutableStateOf<String?>(null) }
    // Opens of search hits run in this scope, so they are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Bumping a retry key, for example from 0 to 1, changes an effect key and reruns that search
    // with the unchanged query.
    var publicRetryKey by remember { mutableStateOf(0) }
    var userRetryKey by remember { mutableStateOf(0) }
    // The failure flags and the pending open retry are keyed on the query, so typing anything
    // clears every banner.
    var publicSearchFailed by remember(searchQuery) { mutableStateOf(false) }
    var userSearchFailed by remember(searchQuery) { mutableStateOf(false) }
    // Holds a lambda that repeats the failed open. Whenever it is non-null, the chat-open banner
    // is shown.
    var chatOpenFailure by remember(searchQuery) { mutableStateOf<(() -> Unit)?>(null) }
    val listState = rememberLazyListState()

    // Filtering runs during composition and is remembered until the state, query, filter or folder
    // changes. A selected folder replaces chatFilter entirely. The query must then appear,
    // ignoring case, in the name, the username or the preview. For example, the query " bob "
    // keeps a chat whose preview is "Ask Bob", because the trimmed "bob" matches it.
    val chats = remember(state, searchQuery, chatFilter, selectedFolder) {
        if (state is ChatListUiState.Content) {
            val normalizedQuery = searchQuery.trim().trimStart()
            state.chats
                .filter { chat ->
                    when {
                        selectedFolder != null -> chatMatchesFolder(chat, selectedFolder)
                        else -> when (chatFilter) {
                            ChatListFilter.All -> true
                            ChatListFilter.Unread -> chat.unreadCount > 0
                            // A chat flagged as both group and channel appears only under
                            // Channels, not under Groups.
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
        } else {
            // States other than Content have no chats to filter, because the body shows a pane for
            // them instead.
            emptyList()
        }
    }

    // Under the Channels filter, public hits that are not channels are dropped. This filtered list
    // is the one that is rendered and that the empty-state checks look at.
    val filteredPublicResults = if (chatFilter == ChatListFilter.Channels) {
        publicResults.filter { it.isChannel }
    } else {
        publicResults
    }

    // Runs once on entry and again whenever the filter or folder changes, scrolling back to the
    // top of the newly filtered list.
    LaunchedEffect(chatFilter, selectedFolderId) {
        listState.scrollToItem(0)
    }

    val background = MaterialTheme.colorScheme.background

    // Restarts whenever the query, the retry key or the callback changes, and each restart cancels
    // the previous run. So a keystroke within the 300 ms delay discards the earlier query without
    // sending it. Queries shorter than two characters after trimming clear the results without a
    // call: " a " clears them, while " ab " searches for "ab".
    LaunchedEffect(searchQuery, publicRetryKey, onSearchPublicGroups) {
        val query = searchQuery.trim().trimStart()
        val search = onSearchPublicGroups
        if (search == null || query.length < 2) {
            publicResults = emptyList()
            publicSearchLoading = false
            return@LaunchedEffect
        }
        publicSearchLoading = true
        publicSearchFailed = false
        // Debounce typing before querying.
        delay(300)
        try {
            publicResults = search(query)
        } catch (error: CancellationException) {
            // Cancellation caused by a restart is rethrown rather than reported, so superseded
            // queries never raise the failure banner.
            throw error
        } catch (error: Exception) {
            // Any other error leaves the results from before this run in place and raises the
            // public search banner.
            publicSearchFailed = true
        } finally {
            // Runs after success or failure, but not when the run is cancelled during the delay,
            // which sits outside the try. In that case the restarted run sets the flag itself.
            publicSearchLoading = false
        }
    }

    // Follows the same flow as the public search, but with its own flags and retry key, so one
    // search loading or failing does not block the other.
    LaunchedEffect(searchQuery, userRetryKey, onSearchUsers) {
        val query = searchQuery.trim().trimStart()
        val search = onSearchUsers
        if (search == null || query.length < 2) {
            userResults = emptyList()
            userSearchLoading = false
            return@LaunchedEffect
        }
        userSearchLoading = true
        userSearchFailed = false
        // Debounce typing before querying.
        delay(300)
        try {
            userResults = search(query)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userSearchFailed = true
        } finally {
            userSearchLoading = false
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Shows the archive title in archive mode and the fixed app title otherwise.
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
                navigationIcon = if (onArchiveClick != null) {
                    {
                        // The back arrow and the archive action below both call onArchiveClick, so
                        // the caller decides what the click means in each mode.
                        IconButton(onClick = onArchiveClick) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                } else {
                    null
                },
                actions = {
                    if (!showArchive) {
                        if (onArchiveClick != null) {
                            IconButton(onClick = onArchiveClick) {
                                Icon(
                                    Icons.Outlined.Archive,
                                    contentDescription = stringResource(R.string.chatlist_archive),
                                )
                            }
                        }
                        // The edit action is hidden in archive mode, along with the filter chips.
                        IconButton(onClick = onEditFolder) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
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

            // Each edit stores the local query, which drives filtering and both search effects,
            // and also passes the text to onSearch. The field is disabled while the state is
            // Loading.
            ElsalorTextField(
                value = searchQuery,
                onValueChange = {
                    searchQuery = it
                    onSearch(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = stringResource(R.string.chatlist_search_placeholder),
                style = ElsalorTextFieldStyle.Search,
                enabled = state !is ChatListUiState.Loading,
            )

            if (!showArchive) {
                // Picking a filter chip also clears the folder, because a selected folder would
                // otherwise override the filter.
                val filterOptions = listOf(ChatListFilter.All to stringResource(R.string.chatlist_filter_all))
                LazyRow(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        top = 4.dp,
                        end = 16.dp,
                        bottom = 12.dp,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A filter chip is shown as selected only when no folder is chosen, which
                    // mirrors the priority that folders have in the chats filter.
                    items(filterOptions) { (filter, label) ->
                        FilterChip(
                            selected = selectedFolderId == null && chatFilter == filter,
                            onClick = {
                                onFolderSelected(null)
                                onFilterSelected(filter)
                            },
                            label = { Text(label) },
                        )
                    }
                    // Folder chips follow the filter chips, and tapping one passes its id up. The
                    // caller is expected to feed it back through selectedFolderId.
                    items(folders) { folder ->
                        FilterChip(
                            selected = folder.id == selectedFolderId,
                            onClick = { onFolderSelected(folder.id) },
                            label = { Text(folder.name) },
                        )
                    }
                    item {
                        IconButton(onClick = onEditFolder) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
                        }
                    }
                }
            }

            // Banners stack above the list. Each search retry bumps its key to rerun that search,
            // while the open banner runs the stored retry lambda.
            if (publicSearchFailed) {
                SearchFailure(R.string.public_search_failed) { publicRetryKey++ }
            }

            if (userSearchFailed) {
                SearchFailure(R.string.people_search_failed) { userRetryKey++ }
            }

            chatOpenFailure?.let { retry ->
                SearchFailure(R.string.chat_open_failed, retry)
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // Branches are tried in order, so the specific empty panes must stay ahead of the
                // generic Empty and Content cases. The folder pane applies only to loaded content
                // with a blank query, and its action opens the folder editor.
                when {
                    state is ChatListUiState.Content && selectedFolder != null && chats.isEmpty() &&
                        searchQuery.isBlank() -> ElsalorStatePane(
                        title = stringResource(R.string.folders_empty_chats, selectedFolder.name),
                        message = "",
                        actionLabel = stringResource(R.string.folders_edit_rules),
                        onAction = onEditFolder,
                    )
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
                    // A blank query under Channels with no matching local chats gets its own pane,
                    // before any of the search panes are considered.
                    state is ChatListUiState.Content && chats.isEmpty() && searchQuery.isBlank() &&
                        chatFilter == ChatListFilter.Channels -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_channels_title),
                        message = stringResource(R.string.chatlist_empty_channels_message),
                    )
                    // Both search panes wait until both searches have finished and neither has
                    // failed, so they do not appear while results are still loading. The Channels
                    // variant must come before the general one, which would otherwise match first.
                    state is ChatListUiState.Content && chats.isEmpty() && filteredPublicResults.isEmpty() &&
                        userResults.isEmpty() && !publicSearchFailed && !userSearchFailed &&
                        !publicSearchLoading && !userSearchLoading && !searchQuery.isBlank() &&
                        chatFilter == ChatListFilter.Channels -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_public_channels_title),
                        message = stringResource(R.string.chatlist_empty_public_channels_message),
                    )
                    state is ChatListUiState.Content && chats.isEmpty() && filteredPublicResults.isEmpty() &&
                        userResults.isEmpty() && !publicSearchFailed && !userSearchFailed &&
                        !publicSearchLoading && !userSearchLoading && !searchQuery.isBlank() -> ElsalorStatePane(
                        title = stringResource(R.string.chatlist_empty_search_title),
                        message = stringResource(R.string.chatlist_empty_search_message),
                    )
                    state is ChatListUiState.Empty -> ElsalorStatePane(
                        title = state.title,
                        message = state.message,
                    )
                    // The list order is: the opened-chat row, the progress bar, user hits, public
                    // hits, then local chats.
                    state is ChatListUiState.Content -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = contentPadding,
                    ) {
                        // This is a local function so that the failure lambda can call it again
                        // with the same result. An existing chat id from resolveOpenChat opens
                        // that chat. A null id, including the case where resolveOpenChat is
                        // absent, joins the public chat instead.
                        fun openPublicResult(result: PublicChatSearchResult) {
                            scope.launch {
                                // Clears any earlier open banner before trying again.
                                chatOpenFailure = null
                                openingPublicKey = result.xkasId
                                try {
                                    val chatId = resolveOpenChat?.invoke(result.xkasId)
                                    if (chatId != null) {
                                        onOpenChat?.invoke(chatId, result.name)
                                    } else {
                                        onJoinPublicChat?.invoke(result.xkasId, result.name)
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    chatOpenFailure = { openPublicResult(result) }
                                } finally {
                                    // Re-enables the public rows whether the open succeeded,
                                    // failed or was cancelled.
                                    openingPublicKey = null
                                }
                            }
                        }

                        // Works like openPublicResult, except that a null chat id does nothing,
                        // because users have no join fallback.
                        fun openUserResult(user: UserSearchResult) {
                            scope.launch {
                                chatOpenFailure = null
                                openingUserXkasId = user.xkasId
                                try {
                                    val chatId = resolveUser?.invoke(user.xkasId)
                                    if (chatId != null) {
                                        onStartDirectChat?.invoke(chatId, user.name)
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    chatOpenFailure = { openUserResult(user) }
                                } finally {
                                    openingUserXkasId = null
                                }
                            }
                        }

                        // Tapping the opened-chat row calls the dismiss callback rather than
                        // opening the chat again.
                        if (openedChat != null) {
                            item {
                                ListItem(
                                    headlineContent = { Text(openedChat.name) },
                                    modifier = Modifier.clickable { onOpenedChatDismiss?.invoke() },
                                )
                            }
                        }

                        // A single progress bar covers both searches.
                        if (publicSearchLoading || userSearchLoading) {
                            item {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            }
                        }

                        items(userResults) { user ->
                            ListItem(
                                headlineContent = { Text(user.name) },
                                modifier = Modifier.clickable(enabled = openingUserXkasId == null) {
                                    openUserResult(user)
                                },
                            )
                        }

                        items(filteredPublicResults) { result ->
                            ListItem(
                                headlineContent = { Text(result.name) },
                                modifier = Modifier.clickable(enabled = openingPublicKey == null) {
                                    openPublicResult(result)
                                },
                            )
                        }

                        // Rows are keyed by chat id so that each row keeps its state when the
                        // filtered list changes order.
                        items(
                            items = chats,
                            key = { it.id },
                        ) { chat ->
                            Box {
                                // A long press opens this row's menu by recording its id.
                                ListItem(
                                    headlineContent = { Text(chat.name) },
                                    supportingContent = { Text(chat.preview) },
                                    modifier = Modifier.combinedClickable(
                                        onClick = { onChatClick(chat) },
                                        onLongClick = { chatMenuId = chat.id },
                                    ),
                                )
                                DropdownMenu(
                                    expanded = chatMenuId == chat.id,
                                    onDismissRequest = { chatMenuId = null },
                                ) {
                                    // Pin and Mute always pass true, so these items can set the
                                    // flag but never clear it.
                                    if (onPinChat != null) {
                                        DropdownMenuItem(
                                            text = { Text("Pin") },
                                            onClick = {
                                                chatMenuId = null
                                                onPinChat(chat.id, true)
                                            },
                                        )
                                    }
                                    if (onMuteChat != null) {
                                        DropdownMenuItem(
                                            text = { Text("Mute") },
                                            onClick = {
                                                chatMenuId = null
                                                onMuteChat(chat.id, true)
                                            },
                                        )
                                    }
                                    if (onRevealChat != null) {
                                        // Toggles against the single remembered chat. Revealing A
                                        // stores A and sends (A, true). Choosing Reveal on A again
                                        // clears it and sends (A, false). Revealing B while A is
                                        // stored sends only (B, true).
                                        DropdownMenuItem(
                                            text = { Text("Reveal") },
                                            onClick = {
                                                chatMenuId = null
                                                val reveal = revealedChatId != chat.id
                                                revealedChatId = if (reveal) chat.id else null
                                                onRevealChat(chat.id, reveal)
                                            },
                                        )
                                    }
                                    // Delete does not remove the chat here. It only stages the
                                    // chat for the confirmation dialog.
                                    DropdownMenuItem(
                                        text = { Text("Delete") },
                                        onClick = {
                                            chatMenuId = null
                                            chatPendingAction = chat
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The add button appears when at least one creation callback is present.
        if (onNewGroup != null || onNewChannel != null || onNewContact != null) {
            // The bottom padding adds the caller's content padding, so the button sits above
            // anything the caller draws at the bottom.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 20.dp + contentPadding.calculateBottomPadding()),
            ) {
                // With two or more actions, a tap opens the menu. With exactly one, a tap calls it
                // directly; for example, if only onNewChannel is set, a tap starts a new channel.
                val hasMultipleActions = listOfNotNull(onNewGroup, onNewChannel, onNewContact).size > 1
                Button(
                    onClick = {
                        if (hasMultipleActions) {
                            showNewChatActionMenu = true
                        } else {
                            (onNewGroup ?: onNewChannel ?: onNewContact)?.invoke()
                        }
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
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
        }

        if (showNewChatActionMenu) {
            NewChatActionMenu(
                onDismiss = { showNewChatActionMenu = false },
                onNewGroup = onNewGroup,
                onNewChannel = onNewChannel,
                onNewContact = onNewContact,
            )
        }

        // Uses the same bottom inset as the add button.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding()),
        )
    }

    // Confirming calls onDeleteChat with the chat id and then clears the pending chat. Dismissing
    // or cancelling only clears it.
    chatPendingAction?.let { chat ->
        AlertDialog(
            onDismissRequest = { chatPendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteChat?.invoke(chat.id)
                        chatPendingAction = null
                    },
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { chatPendingAction = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(android.R.string.dialog_alert_title)) },
            text = { Text(chat.name) },
        )
    }
}
