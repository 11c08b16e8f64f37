/*
 * Maps each navigation route of the signed-in shell to its screen and wires that screen to the
 * session's repositories, realtime client, call controller and shared UI state. ShellServices
 * carries all of these, and ShellRoute picks the route's composable and passes it that same
 * bundle. Chat screens build a repository and a thread controller keyed on the chat and session
 * token. The other routes mostly collect repository flows and launch their work on the shell
 * scope, refreshing the bootstrap after server changes. Overrides for presence, blocking,
 * archiving, shared content and the key revision are MutableState fields here, so a change made on
 * one route recomposes the others.
 */
package app.elsalor.messenger.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.clickable
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.PendingEntityLink
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.app.update.UpdateUiState
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.designsystem.component.ElsalorStickerManagerSheet
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.data.auth.account.AccountManagementRepository
import app.elsalor.messenger.data.auth.account.AccountRepository
import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import app.elsalor.messenger.data.auth.account.WallpaperRepository
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.allowsUnencryptedText
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.repository.DraftSyncController
import app.elsalor.messenger.core.common.repository.UserRepository
import app.elsalor.messenger.data.chat.repository.createChatRepository
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.feature.calls.CallController
import app.elsalor.messenger.feature.calls.CallHistoryScreen
import app.elsalor.messenger.feature.calls.CallLogType
import app.elsalor.messenger.feature.calls.GroupCallScreen
import app.elsalor.messenger.feature.calls.GroupCallViewModel
import app.elsalor.messenger.feature.calls.GroupChatInfo
import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel
import app.elsalor.messenger.feature.chat.ChannelPreviewScreen
import app.elsalor.messenger.feature.chat.LeaveGroupAction
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.ChannelCommentBanPrefill
import app.elsalor.messenger.feature.chat.ChannelCommentBansSheet
import app.elsalor.messenger.feature.chat.ChannelCommentsSheet
import app.elsalor.messenger.feature.chat.ChatProfileScreen
import app.elsalor.messenger.feature.chat.ChatScreen
import app.elsalor.messenger.feature.chat.GroupManagementActions
import app.elsalor.messenger.core.navigation.RootDestination
import app.elsalor.messenger.feature.chat.GroupManagementInfo
import app.elsalor.messenger.feature.chat.GroupMembersSheet
import app.elsalor.messenger.feature.chat.GroupSettingsSheet
import app.elsalor.messenger.feature.chat.ScheduledChatScreen
import app.elsalor.messenger.feature.chat.controller.ChatThreadController
import app.elsalor.messenger.feature.chatlist.ChatListFilter
import app.elsalor.messenger.feature.chatlist.ChatListScreen
import app.elsalor.messenger.feature.chatlist.FoldersManageSheet
import app.elsalor.messenger.feature.chatlist.NewChannelSheet
import app.elsalor.messenger.feature.chatlist.NewGroupSheet
import app.elsalor.messenger.feature.chatlist.ChatListUiState
import app.elsalor.messenger.feature.push.MessageNotifications
import app.elsalor.messenger.feature.settings.AccountDeletionScreen
import app.elsalor.messenger.feature.settings.AccountPrivacyScreen
import app.elsalor.messenger.feature.settings.AccountSessionsScreen
import app.elsalor.messenger.feature.settings.AccountSettingsUiState
import app.elsalor.messenger.feature.settings.ProfileUiModel
import app.elsalor.messenger.feature.settings.SyncedWallpaperScreen
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.feature.push.PushRegistrar
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.setValue
import app.elsalor.messenger.feature.settings.AccountFilesScreen
import app.elsalor.messenger.feature.settings.AddressBookPeopleScreen
import app.elsalor.messenger.feature.settings.AppearanceScreen
import app.elsalor.messenger.feature.settings.LanguageScreen
import app.elsalor.messenger.feature.settings.NotificationsSettingsScreen
import app.elsalor.messenger.feature.settings.ProfileScreen
import app.elsalor.messenger.feature.settings.SecurityScreen
import app.elsalor.messenger.feature.settings.SecurityUiModel
import app.elsalor.messenger.feature.settings.SettingsScreen
import app.elsalor.messenger.feature.settings.SettingsUiModel
import app.elsalor.messenger.feature.settings.SettingsUiState
import app.elsalor.messenger.feature.settings.cache.CacheSettingsScreen
import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** What the shell holds for one signed-in session, handed to the screen of each route. */
internal class ShellServices(
    val environment: AppEnvironment,
    val session: AuthenticatedSession,
    val sessionViewModel: SessionViewModel,
    val application: ElsalorNativeApplication,
    val navState: MainShellState,
    val snackbarHostState: SnackbarHostState,
    val scope: CoroutineScope,
    val onRefreshBootstrap: () -> Unit,
    val onOpenGlobalCall: (String) -> Unit,
    val shellChatRepository: ChatRepository,
    val userRepository: UserRepository,
    val authRepository: AuthRepository,
    val accountApi: HttpAccountRemoteDataSource,
    val accountRepository: AccountRepository,
    val managementRepository: AccountManagementRepository,
    val addressBook: AddressBookRepository,
    val wallpaperRepository: WallpaperRepository,
    val draftController: DraftSyncController,
    val outbox: ChatOutbox?,
    val realtimeClient: RealtimeClient?,
    val callController: CallController?,
    val presenceOverrides: MutableState<Map<String, Boolean>>,
    val chatFolders: MutableState<List<ChatFolder>>,
    val archiveOperations: SnapshotStateList<String>,
    val blockedByMeOverrides: MutableState<Map<String, Boolean>>,
    val securityLocalKeyRevision: MutableState<Int>,
    val shareForChat: MutableState<Pair<String, PendingShareData>?>,
    val updateState: UpdateUiState,
    val updateSnackbarHostState: SnackbarHostState,
    val pendingOutgoingCall: MutableState<PendingOutgoingCallRequest?>,
    val callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Read from the session on every access rather than stored, so it always matches the session
    // this bundle was built with. Routes use it as the current user for controllers, sheets and
    // call links.
    val userId: String get() = session.user.id

    /**
     * Starts a 1:1 call and opens the call screen. Without microphone (or, for video, camera)
     * permission the call waits in [pendingOutgoingCall] while the permission is asked.
     */
    fun startDirectCall(userId: String, name: String, callType: CallType, avatarUrl: String?, linkToken: String? = null, linkCallId: String? = null) {
        // The request is built before the permission check so the same value can either be placed
        // at once or parked until the permission result comes back.
        val request = PendingOutgoingCallRequest(userId, name, callType, avatarUrl, linkToken, linkCallId)
        // Only permissions not yet granted are requested. For example, a video call with
        // microphone granted but camera denied gives missing = [CAMERA], so the prompt asks for
        // the camera alone.
        val missing = callPermissions(callType).filter {
            ContextCompat.checkSelfPermission(application, it) != PackageManager.PERMISSION_GRANTED
        }
        // With every permission already granted the call is placed at once. callController may be
        // null here and is passed through as it is.
        if (missing.isEmpty()) {
            placeCall(callController, request, onOpenGlobalCall)
        } else {
            // Stored before the launcher fires, so the result callback has a request to pick up. A
            // second call started before that result arrives replaces the first request.
            pendingOutgoingCall.value = request
            callPermissionLauncher.launch(missing.toTypedArray())
        }
    }


    // Returns true when there is no call controller or its state is null. Otherwise it returns
    // isCallAvailable's verdict on the current call state. SettingsRoute reads the negation of
    // that same check as "a call is in progress".
    fun callAvailable(): Boolean = callController?.state?.value?.let(::isCallAvailable) ?: true
}

@Composable
internal fun ShellRoute(route: AppRoute, services: ShellServices) {
    // Every branch receives the same services bundle. Language builds its screen inline because it
    // needs only a back action. Settings-type screens pass an empty string to goBack, while chat
    // routes pass their title.
    when (route) {
        // The chat list and the archive share one composable. The flag selects which chats are
        // listed and what the top bar's archive action does.
        AppRoute.ChatList -> ChatListRoute(services, archived = false)
        AppRoute.Archive -> ChatListRoute(services, archived = true)
        is AppRoute.Chat -> ChatRoute(route, services)
        is AppRoute.ScheduledChat -> ScheduledChatRoute(route, services)
        is AppRoute.ChatProfile -> ChatProfileRoute(route, services)
        is AppRoute.ChannelPreview -> ChannelPreviewRoute(route, services)
        is AppRoute.EntityLink -> EntityLinkRoute(route, services)
        is AppRoute.GroupCall -> GroupCallRoute(route, services)
        AppRoute.Calls -> CallsRoute(services)
        AppRoute.Contacts -> ContactsRoute(services)
        AppRoute.Settings -> SettingsRoute(services)
        AppRoute.Profile -> ProfileRoute(services)
        AppRoute.Security -> SecurityRoute(services)
        AppRoute.Privacy -> PrivacyRoute(services)
        AppRoute.NotificationsSettings -> NotificationsSettingsRoute(services)
        AppRoute.Appearance -> AppearanceRoute(services)
        AppRoute.Language -> LanguageScreen(onBack = { services.navState.goBack("") })
        AppRoute.CacheSettings -> CacheSettingsRoute(services)
        AppRoute.Sessions -> SessionsRoute(services)
        AppRoute.Files -> FilesRoute(services)
        AppRoute.AccountDeletion -> AccountDeletionRoute(services)
        // Sign-in is shown from the session state, never as a shell route.
        AppRoute.Auth -> Unit
    }
}

@Composable
private fun ChatListRoute(services: ShellServices, archived: Boolean) {
    val context = LocalContext.current
    val navState = services.navState
    val repository = services.shellChatRepository
    // Delegated reads of presence and drafts make the list recompose when a presence override or a
    // saved draft changes.
    val presence by services.presenceOverrides
    val drafts by services.draftController.drafts.collectAsState()
    // Rows come from the session's bootstrap snapshot, not from the repository, so a created,
    // pinned or archived chat appears only after onRefreshBootstrap. The sort is stable and puts
    // true before false, so pinned chats move to the top and each group keeps its session order.
    val chats = services.session.chats.filter { it.isArchived == archived }.map { it.toChatListItem(context, presence, drafts[it.id]?.text) }.sortedByDescending { it.isPinned }
    // The filter and the selected folder use rememberSaveable and survive recreation.
    // editingFolders uses plain remember, so an open folder editor closes after recreation.
    var chatFilter by rememberSaveable { mutableStateOf(ChatListFilter.All) }
    var selectedFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    var editingFolders by remember { mutableStateOf(false) }
    // Folders are fetched once per repository instance. If the fetch fails, runCatching yields
    // null and the folder list already in chatFolders is kept.
    LaunchedEffect(repository) {
        runCatching { repository.getFolders() }.getOrNull()?.let { services.chatFolders.value = it.folders }
    }
    if (editingFolders) {
        // The list saveFolders returns, not the list that was edited, becomes the shared folder
        // state, so the stored version is what the chat list shows afterwards.
        FoldersManageSheet(
            folders = services.chatFolders.value,
            chats = chats,
            onSave = { folders -> services.chatFolders.value = repository.saveFolders(folders) },
            onDismiss = { editingFolders = false },
        )
    }
    var creatingGroup by remember { mutableStateOf(false) }
    var creatingChannel by remember { mutableStateOf(false) }
    // One upload function serves both the group and the channel sheets. It forwards the URI, the
    // MIME type and a progress callback to uploadMedia on the shell repository.
    val uploadAvatar: suspend (Uri, String, (Float) -> Unit) -> String = { uri, type, progress -> uploadMedia(repository, uri, type, progress) }
    // Closes whichever creation sheet is open, refreshes the bootstrap so the new chat exists in
    // the session, and then opens it by id and title.
    val openCreated: (String, String) -> Unit = { chatId, title ->
        creatingGroup = false
        creatingChannel = false
        services.onRefreshBootstrap()
        navState.openChat(chatId, title)
    }
    // A blank description is sent as null, not as an empty or whitespace string.
    if (creatingGroup) {
        NewGroupSheet(
            userRepository = services.userRepository,
            onDismiss = { creatingGroup = false },
            onCreateGroup = { name, memberIds, description, avatar -> repository.createGroup(name, memberIds, avatar, description.ifBlank { null }) },
            onUploadAvatar = uploadAvatar,
            onChatCreated = openCreated,
        )
    }
    // Channel authors arrive as usernames, and each one is resolved by a user search that keeps
    // only an exact username match. If a search for "bob" returns only "bobby", bob is dropped
    // from authorIds without notice. A null description or avatar becomes an empty string.
    if (creatingChannel) {
        NewChannelSheet(
            userRepository = services.userRepository,
            onDismiss = { creatingChannel = false },
            onCreateChannel = { name, description, isPublic, allowSubscribe, comments, avatarUrl, authors ->
                val authorIds = authors.mapNotNull { name -> services.userRepository.searchUsers(name).firstOrNull { it.username == name }?.id }
                repository.createChannel(name, description.orEmpty(), isPublic, allowSubscribe, comments, avatarUrl.orEmpty(), authorIds)
            },
            onUploadAvatar = uploadAvatar,
            onChatCreated = openCreated,
        )
    }
    ChatListScreen(
        // An empty archive keeps Content, so the screen shows its own "archive is empty" pane.
        state = if (chats.isEmpty() && !archived) {
            ChatListUiState.Empty(stringResource(R.string.chat_empty_title), stringResource(R.string.chat_empty_message))
        } else {
            ChatListUiState.Content(chats)
        },
        onChatClick = { chat -> navState.openChat(chat.id, chat.name) },
        onSearch = {},
        onNewGroup = { creatingGroup = true },
        onNewChannel = { creatingChannel = true },
        onRetry = services.onRefreshBootstrap,
        onPinChat = { chatId, pin ->
            services.scope.launch {
                // The action object is built per tap and invoked with the launched coroutine's own
                // scope.
                PinChatAction(repository, chatId, pin, services.onRefreshBootstrap, services.snackbarHostState, context)(this)
            }
        },
        onMuteChat = { chatId, mute ->
            services.scope.launch {
                // The mute flag from the row goes straight through as the preference value.
                // Success and failure go to the shared snackbar.
                updateChatPreferencesAction(repository, chatId, mute, services.onRefreshBootstrap, services.snackbarHostState, context)
            }
        },
        onArchiveChat = { chatId, archive ->
            if (chatId !in services.archiveOperations) {
                services.archiveOperations += chatId
                services.scope.launch {
                    // The confirmer from chatArchiveConfirmer takes the session token, the chat id
                    // and the flag. The inline lambda fixes the current token, so
                    // archiveChatAndRefresh sees a two-argument function.
                    archiveChatAndRefresh(
                        services.managementRepository,
                        chatId,
                        archive,
                        chatArchiveConfirmer(services.sessionViewModel).let { confirm -> { id, value -> confirm(services.session.token, id, value) } },
                        context.applicationContext,
                        services.onRefreshBootstrap,
                        services.snackbarHostState,
                        context,
                        services.archiveOperations,
                    )
                }
            }
        },
        onDeleteChat = { chatId ->
            services.scope.launch {
                // Deletion runs on the shell scope, so leaving the list does not cancel it. A
                // successful deletion is expected to show up through onRefreshBootstrap.
                ChatListDeleteChatAction(repository, chatId, services.onRefreshBootstrap, services.snackbarHostState, context)(this)
            }
        },
        onSearchPublicGroups = PublicGroupSearcher(repository),
        onJoinPublicGroup = JoinPublicGroupLambda(repository),
        onJoinedPublicGroup = { chatId, title ->
            services.onRefreshBootstrap()
            navState.openChat(chatId, title)
        },
        onOpenChannelPreview = navState::openChannelPreview,
        onSearchUsers = { query -> searchShellUsers(services.userRepository, query) },
        onStartDirectChat = CreateDirectChatFunction(repository),
        onDirectChatStarted = { chatId, title ->
            services.onRefreshBootstrap()
            navState.openChat(chatId, title)
        },
        chatFilter = chatFilter,
        onFilterSelected = { chatFilter = it },
        folders = services.chatFolders.value,
        selectedFolderId = selectedFolderId,
        onFolderSelected = { selectedFolderId = it },
        onEditFolder = { editingFolders = true },
        snackbarHostState = services.snackbarHostState,
        // In the archive view the top bar's back arrow returns to the chat list.
        showArchive = archived,
        onArchiveClick = if (archived) ({ navState.goBack("") }) else ({ navState.navigate(AppRoute.Archive) }),
    )
}

/** A chat repository for one chat: direct chats encrypt for their peer. */
@Composable
private fun rememberChatRepository(services: ShellServices, chatId: String): ChatRepository {
    val context = LocalContext.current
    // The chat can be absent from the session, for example when a route outlives a bootstrap that
    // dropped it. Then peerId is null and allowsUnencryptedText is called on a null receiver,
    // which its nullable extension accepts.
    val chat = services.session.chats.find { it.id == chatId }
    val peerId = chat?.directPeerId()
    val allowsPlain = chat.allowsUnencryptedText()
    // The keys rebuild the repository when the token, the chat, the direct peer or the plain-text
    // permission changes. A token refresh therefore yields a new repository, and in turn a new
    // thread controller, because that controller is keyed on the repository.
    return remember(services.session.token, chatId, peerId, allowsPlain) {
        // The application context keeps the Activity out of an object that is remembered across
        // recompositions.
        createChatRepository(context.applicationContext, services.environment.apiBaseUrl, services.session.token, peerId, allowsPlain)
    }
}

@Composable
private fun rememberThreadController(services: ShellServices, chatId: String, repository: ChatRepository): ChatThreadController {
    // This scope belongs to the composition, so the controller's coroutines are cancelled when the
    // chat route leaves the screen, not when the shell ends.
    val scope = rememberCoroutineScope()
    val controller = remember(repository, chatId) {
        // Typing callbacks send "typing:start" with chat id and user name, and "typing:stop" with
        // the chat id. Both are null when there is no realtime client, and realtimeEvents is null
        // in the same case. The outbox destination repeats the peer and plain-text lookup from
        // rememberChatRepository.
        ChatThreadController(
            threadId = chatId,
            repository = repository,
            scope = scope,
            realtimeEvents = services.realtimeClient?.events,
            currentUserId = services.userId,
            currentUserName = services.session.user.displayName,
            emitTypingStart = services.realtimeClient?.let { client ->
                { chatId, authorName -> client.emit("typing:start", JSONObject().put("chatId", chatId).put("userName", authorName)) }
            },
            emitTypingStop = services.realtimeClient?.let { client ->
                { chatId -> client.emit("typing:stop", JSONObject().put("chatId", chatId)) }
            },
            onReadConfirmed = MarkChatReadFunction(services.sessionViewModel),
            outbox = services.outbox,
            // The outbox encrypts for the direct chat's peer, as the chat's repository does.
            outboxDestination = services.session.chats.find { it.id == chatId }.let { OutboxDestination(chatId, it?.directPeerId(), it.allowsUnencryptedText()) },
        )
    }
    return controller
}

@Composable
private fun ChatRoute(route: AppRoute.Chat, services: ShellServices) {
    val context = LocalContext.current
    val navState = services.navState
    // This is a snapshot from the last bootstrap and may be null. Every later use goes through
    // safe calls or a null check.
    val chat = services.session.chats.find { it.id == route.chatId }
    val repository = rememberChatRepository(services, route.chatId)
    val controller = rememberThreadController(services, route.chatId, repository)
    // Keyed on the controller, so a rebuilt controller releases the old one before the new one is
    // used.
    DisposableEffect(controller) { ChatThreadDisposable(controller) }
    // Kept as State rather than delegated because the value itself is a LaunchedEffect key below
    // and the State object is passed to scrollToMessage.
    val threadState = controller.uiState.collectAsState()
    val outboxItems by controller.outboxItems.collectAsState()
    val typingUsers by controller.typingUsers.collectAsState()
    val hasOlder by controller.hasOlderHistory.collectAsState()
    val isLoadingOlder by controller.isLoadingOlder.collectAsState()
    val isJumpedMode by controller.isJumpedMode.collectAsState()
    val pendingJumpScroll by controller.pendingJumpScrollMessageId.collectAsState()
    val searchMatches by controller.filteredMessages.collectAsState()
    val searchQuery by controller.searchQuery.collectAsState()
    val searchMatchIndex by controller.searchMatchIndex.collectAsState()
    val serviceEventsRevision by controller.serviceEventsRevision.collectAsState()
    val disabledReactions by controller.disabledReactionEmojis.collectAsState()
    // This is null when there is no realtime client. ChatScreen then receives Connected, so no
    // connection warning is shown in that case.
    val connection = services.realtimeClient?.connectionState?.collectAsState()?.value
    // Runs once per controller. The messages are loaded first and the disabled reactions second,
    // in one coroutine, so the reactions request starts only after the load call returns.
    LaunchedEffect(controller) {
        LoadMessagesRef(controller)()
        controller.loadDisabledReactionEmojis()
    }
    // Also runs on the first composition, not only after the security screens bump the revision.
    // The current revision is passed on each time.
    LaunchedEffect(services.securityLocalKeyRevision.value) {
        reloadMessages(services.securityLocalKeyRevision.value, controller)
    }
    // A message picked elsewhere (search, files, profile) is scrolled to once the thread has loaded.
    LaunchedEffect(navState.pendingScrollToMessageId, threadState.value) {
        // Re-run on every thread state change, so a scroll request made before messages were
        // loaded is tried again once they arrive.
        scrollToMessage(navState, route, controller, threadState)
    }
    // While this chat is on screen its message notifications are held back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the chat, so switching chats clears the old chat's active mark and
    // sets the new one at the next resume.
    DisposableEffect(lifecycleOwner, route.chatId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On resume this chat is marked active and on pause the mark is cleared, so
                // notifications are held back only while the screen is in the foreground.
                Lifecycle.Event.ON_RESUME -> MessageNotifications.setActiveChat(context.applicationContext, route.chatId)
                Lifecycle.Event.ON_PAUSE -> MessageNotifications.clearActiveChat(context.applicationContext, route.chatId)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned disposable receives the owner, the observer and the route, so it can detach
        // the observer when this effect ends.
        ChatLifecycleDisposable(lifecycleOwner, observer, context.applicationContext, route)
    }
    // What was shared into the app goes to this chat once it opens.
    LaunchedEffect(services.shareForChat.value) {
        // Only the route of the target chat takes the share. Another open chat returns early and
        // leaves it in place, so the right chat still receives it.
        val (chatId, share) = services.shareForChat.value ?: return@LaunchedEffect
        if (chatId != route.chatId) return@LaunchedEffect
        // Cleared before sending. The effect restarts on the new null value and stops at the early
        // return, so the share is not sent twice.
        services.shareForChat.value = null
        if (share.uris.isEmpty()) {
            // A text-only share needs text. When the text is null nothing is sent, although the
            // share was already cleared.
            controller.submitText(share.text ?: return@LaunchedEffect, null, null, null)
        } else {
            // Each URI is sent as its own media message, and the text becomes the caption of the
            // first only. Two images with "hi" give "hi" on the first and no caption on the
            // second.
            share.uris.forEachIndexed { index, uri ->
                controller.submitMedia(uri, share.mimeType, share.text.takeIf { index == 0 }, null)
            }
        }
    }
    val peer = chat?.directPeer()
    val isGroup = chat?.isGroup == true
    // A local override wins over the session snapshot. After tapping Unblock the chat unlocks at
    // once, even while the bootstrap still says blocked.
    val blocked = services.blockedByMeOverrides.value[route.chatId] ?: (chat?.isBlockedByMe == true)
    // The group call running in this chat, shown above the thread with a join button.
    val callPreview = rememberGroupCallPreview(services.realtimeClient, route.chatId, enabled = isGroup)
    // These states are keyed on the chat id, so opening another chat resets dismissal, progress,
    // failure, job and pending call.
    val showCallPreview = remember(route.chatId) { mutableStateOf(true) }
    val joiningPreview = remember(route.chatId) { mutableStateOf(false) }
    val joinPreviewFailed = remember(route.chatId) { mutableStateOf(false) }
    val previewJoinJob = remember(route.chatId) { mutableStateOf<Job?>(null) }
    val pendingInstance = remember(route.chatId) { mutableStateOf<String?>(null) }
    val pendingGroupCall = remember(route.chatId) { mutableStateOf<Triple<String, CallType, Boolean>?>(null) }
    // The permission result finds the parked group call, clears it and opens the call. The call
    // opens only when no requested permission came back denied; otherwise the request is dropped.
    val groupCallPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val (chatId, type, isCreator) = pendingGroupCall.value ?: return@rememberLauncherForActivityResult
        pendingGroupCall.value = null
        if (granted.values.all { it }) openGroupCallRoute(navState, pendingInstance, chatId, type, isCreator)
    }
    // The job holder is handed to the disposable when the chat changes or the route leaves
    // composition.
    DisposableEffect(route.chatId) { PreviewJoinJobDisposable(previewJoinJob) }
    // Runs again whenever the participant list changes, passing the preview and the banner's
    // visibility flag.
    LaunchedEffect(callPreview?.participants) { syncCallPreview(callPreview, showCallPreview) }
    // Calls only the direct peer, so in group chats and channels this does nothing. A blank avatar
    // is sent as null.
    val callPeer: (CallType) -> Unit = { type ->
        peer?.let { services.startDirectCall(it.id, it.displayName, type, it.avatar.takeIf(String::isNotBlank)) }
    }
    val commentsPost = remember(route.chatId) { mutableStateOf<ChatMessage?>(null) }
    val commentBan = remember(route.chatId) { mutableStateOf<ChannelCommentBanPrefill?>(null) }
    // The banner sits above the thread, and the chat screen's weight(1f) gives it all remaining
    // height.
    Column(Modifier.fillMaxSize()) {
    val participants = callPreview?.participants.orEmpty()
    // Shown only when a preview exists, has participants and has not been hidden through
    // showCallPreview.
    if (callPreview != null && participants.isNotEmpty() && showCallPreview.value) {
        GroupCallPreviewBanner(
            names = participants.joinToString { it.name },
            joining = joiningPreview.value,
            failed = joinPreviewFailed.value,
            onJoin = {
                previewJoinJob.value = services.scope.launch {
                    // Launched on the shell scope, not the composition's, and its Job is kept so
                    // the disposable above can reach it when the chat closes.
                    joinGroupCallPreview(
                        callPreview, route, joiningPreview, joinPreviewFailed, showCallPreview, navState, context,
                        groupCallPermissionLauncher, pendingInstance, pendingGroupCall,
                    )
                }
            },
        )
    }
    // The subtitle is "@username" when the chat has one. Every composer edit is reported to the
    // controller and saved as a draft with a null third argument. Text input shows for anything
    // but a channel, and for channel admins and owners. Sticker sizes missing from the manager
    // default to 512 by 512 with an empty emoji.
    ChatScreen(
        modifier = Modifier.weight(1f),
        title = route.title,
        state = threadState.value,
        threadId = route.chatId,
        subtitle = chat?.username?.let { "@$it" },
        currentUserId = services.userId,
        onBack = { navState.goBack(route.title) },
        outboxItems = outboxItems,
        onRetryOutbox = RetryOutboxRef(controller)::invoke,
        onCancelOutbox = CancelOutboxRef(controller)::invoke,
        onSubmitText = { text, replyTo, editId, scheduledAt -> controller.submitText(text, replyTo, editId, scheduledAt) },
        onSubmitMedia = { uri, mime, caption, replyTo, round, at -> controller.submitMedia(uri, mime, caption, replyTo, round, at) },
        operationFailed = controller.operationFailed,
        onSubmitSticker = SubmitStickerAction(controller)::invoke,
        onToggleReaction = ToggleReactionRef(controller),
        onCancelScheduled = controller::cancelScheduledMessage,
        onDeleteMessage = DeleteMessageRef(controller)::invoke,
        onRefresh = LoadMessagesRef(controller)::invoke,
        loadStickerPacks = controller::getStickerPacks,
        loadUserStickers = controller::getUserStickerState,
        onToggleFavoriteSticker = ToggleFavoriteSticker(controller),
        stickerManager = { onPacksChanged, onDismiss ->
            ElsalorStickerManagerSheet(
                onGetCustomPack = CustomStickerPackLoader(controller)::invoke,
                onUploadMedia = UploadStickerFile(controller),
                onAddCustomSticker = { url, format, width, height, emoji ->
                    controller.addCustomSticker(url, format, width ?: 512, height ?: 512, emoji.orEmpty())
                },
                onDeleteSticker = DeleteOwnedSticker(controller),
                onImportFromTelegram = ImportTelegramStickerPack(controller),
                onPacksChanged = onPacksChanged,
                onDismiss = onDismiss,
            )
        },
        onStartCall = { callPeer(CallType.Audio) },
        onStartVideoCall = { callPeer(CallType.Video) },
        onStartGroupCall = if (isGroup) {
            {
                // The caller counts as creator when no preview or no participant exists. A group
                // with nobody in a call therefore starts a new one, otherwise it joins the running
                // one.
                enterGroupCall(
                    navState, context, groupCallPermissionLauncher, pendingInstance, pendingGroupCall,
                    route.chatId, CallType.Audio, isCreator = callPreview?.participants.isNullOrEmpty(),
                )
            }
        } else {
            // Null here is how non-group chats tell the screen that no group-call action applies.
            null
        },
        isChannelMode = chat?.isChannel == true,
        onOpenComments = if (chat?.isChannel == true) { { post -> commentsPost.value = post } } else null,
        showMessageInput = chat?.isChannel != true || chat.isAdmin || chat.isOwner,
        channelAvatarUrl = chat?.avatar?.takeIf { chat.isChannel && it.isNotBlank() },
        connectionState = connection ?: app.elsalor.messenger.data.realtime.ConnectionState.Connected,
        isGroup = isGroup,
        typingUsers = typingUsers,
        hasOlder = hasOlder,
        isLoadingOlder = isLoadingOlder,
        isJumpedMode = isJumpedMode,
        onLoadOlder = LoadOlderMessagesRef(controller),
        onLoadNewer = LoadNewerMessagesRef(controller),
        onJumpToLatest = JumpToLatestRef(controller)::invoke,
        pendingJumpScrollMessageId = pendingJumpScroll,
        onConsumeJumpScroll = ConsumeJumpScrollRequestRef(controller),
        onJumpToMessage = JumpToMessageRef(controller),
        onJumpToDate = JumpToDateRef(controller)::invoke,
        dateJumpMessages = controller.dateJumpMessages,
        onVisibleMessages = VisibleMessagesRef(controller),
        onComposerTextChanged = { text -> ComposerTextChangedRef(controller)(text); services.draftController.saveDraft(route.chatId, text, null) },
        searchQuery = searchQuery,
        onSearchQueryChange = { controller.searchQuery.value = it },
        searchMatches = searchMatches,
        searchMatchIndex = searchMatchIndex,
        onSearchNext = SearchNextRef(controller)::invoke,
        onSearchPrevious = SearchPreviousRef(controller)::invoke,
        onEditMessage = EditMessageRef(controller)::invoke,
        onSetMessagePinned = SetMessagePinnedRef(controller)::invoke,
        onDeleteSelectedMessage = DeleteSelectedMessageRef(controller)::invoke,
        onGetChats = LoadChatItemsAction(services.session, context)::invoke,
        onForwardMessage = ForwardMessageAction(services.session, context.applicationContext, services.environment, controller)::invoke,
        onNavigateToChat = navState::openChat,
        onVotePoll = VotePollRef(controller),
        onClosePoll = ClosePollRef(controller),
        onCreatePoll = CreatePollRef(controller),
        onShareLocation = ShareLocationRef(controller),
        onRetryAttachment = RetryAttachment(controller),
        onCancelAttachment = CancelAttachmentReference(controller),
        onLoadServiceEvents = LoadServiceEventsRef(controller)::invoke,
        serviceEventsRevision = serviceEventsRevision,
        disabledReactionEmojis = disabledReactions,
        onOpenProfile = { navState.openChatProfile(route.chatId, route.title) },
        onOpenScheduled = { navState.openScheduledChat(route.chatId, route.title) },
        isBlocked = blocked,
        onUnblock = peer?.let { member ->
            {
                // The override is set to false before the network call so the input unlocks at
                // once. unblockUserAction receives the same override map.
                services.blockedByMeOverrides.value = services.blockedByMeOverrides.value + (route.chatId to false)
                services.scope.launch {
                    unblockUserAction(services.userRepository, member.id, services.onRefreshBootstrap, route.chatId, services.snackbarHostState, context, services.blockedByMeOverrides)
                }
            }
        },
        pendingReplyToMessageId = navState.pendingReplyToMessageId,
        onConsumeReply = ConsumeReplyToMessageAction(navState),
        initialDraft = services.draftController.getDraft(route.chatId)?.text.orEmpty(),
    )
    }
    // Admins and owners may manage comments. A null comment text is sent as an empty string, and a
    // ban from a comment prefills its author with an empty second field.
    commentsPost.value?.let { post ->
        ChannelCommentsSheet(
            post = post,
            canManage = chat?.isAdmin == true || chat?.isOwner == true,
            onDismiss = { commentsPost.value = null },
            onGetComments = GetChannelPostCommentsFunction(repository, route),
            onSendComment = { postId, text, mediaUrl, mediaType, fileName ->
                CreateChannelPostCommentFunction(repository, route)(postId, text.orEmpty(), mediaUrl, mediaType, fileName)
            },
            onDeleteComment = DeleteChannelCommentFunction(repository, route),
            uploadAttachment = UploadMediaAction(repository)::invoke,
            onCommentCountChanged = controller::updateChannelPostCommentCount,
            onEditComment = EditChannelCommentFunction(repository, route),
            onOpenCommentAuthorBan = { comment ->
                commentBan.value = ChannelCommentBanPrefill(comment.authorUserId, "", comment.senderName, comment.senderAvatarUrl)
            },
        )
    }
    // The ban sheet opens over the comments sheet while a prefill exists. Dismissing it clears the
    // prefill and leaves the comments sheet as it was.
    commentBan.value?.let { author ->
        ChannelCommentBansSheet(
            onDismiss = { commentBan.value = null },
            onGetBans = GetChannelCommentBansFunction(repository, route),
            onSearchUsers = { query -> searchShellUsers(services.userRepository, query) },
            onBanUser = { userId, reason, until -> repository.banChannelCommenter(route.chatId, userId, reason, until) },
            onUnbanUser = UnbanChannelCommenterAction(repository, route)::invoke,
            initialUser = author,
        )
    }
}

/** The strip above a group chat while a call runs in it: who is in the call, and a join button. */
@Composable
private fun GroupCallPreviewBanner(names: String, joining: Boolean, failed: Boolean, onJoin: () -> Unit) {
    // One strip: the text takes the free width and the join button sits at the end.
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // After a failed join the failure text replaces the participants' names.
            Text(
                text = if (failed) stringResource(R.string.r17_failed) else names,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The button is disabled while a join is running, so a double tap does not start two
            // joins.
            TextButton(onClick = onJoin, enabled = !joining) { Text(stringResource(R.string.r17_join)) }
        }
    }
}

@Composable
private fun ScheduledChatRoute(route: AppRoute.ScheduledChat, services: ShellServices) {
    // This repository and controller are remembered in this composable, so they are separate
    // instances from the ones the chat route builds for the same chat.
    val repository = rememberChatRepository(services, route.chatId)
    val controller = rememberThreadController(services, route.chatId, repository)
    // The controller is handed to its disposable when this route leaves the screen or the
    // controller is rebuilt.
    DisposableEffect(controller) { ScheduledChatDisposable(controller) }
    ScheduledChatScreen(
        controller = controller,
        threadId = route.chatId,
        title = route.title,
        onBack = { services.navState.goBack(route.title) },
    )
}

@Composable
private fun ChatProfileRoute(route: AppRoute.ChatProfile, services: ShellServices) {
    val context = LocalContext.current
    val navState = services.navState
    val chat = services.session.chats.find { it.id == route.chatId }
    val repository = rememberChatRepository(services, route.chatId)
    // Channels count as group chats here, so they get a member count, members, group info and
    // leave.
    val isGroupChat = chat?.isGroup == true || chat?.isChannel == true
    val memberCount = remember(route.chatId) { mutableStateOf<Int?>(null) }
    // The member count is loaded once per chat and stays null until the load sets it.
    LaunchedEffect(route.chatId) { loadMemberCount(isGroupChat, repository, route, memberCount) }
    val peer = chat?.directPeer()
    val presence by services.presenceOverrides
    val membersOpen = remember(route.chatId) { mutableStateOf(false) }
    val manageOpen = remember(route.chatId) { mutableStateOf(false) }
    val wallpaperOpen = remember(route.chatId) { mutableStateOf(false) }
    // The wallpaper screen replaces the whole profile. The early return also skips both sheets,
    // and Back closes the wallpaper instead of leaving the profile.
    if (wallpaperOpen.value) {
        BackHandler { wallpaperOpen.value = false }
        SyncedWallpaperScreen(controller = services.wallpaperRepository, onBack = { wallpaperOpen.value = false }, chatId = route.chatId)
        return
    }
    // Groups show the chat's avatar and direct chats the peer's, with blank treated as none. The
    // subtitle prefers the chat's username over the peer's. Wallpaper and blocking exist only for
    // direct chats.
    ChatProfileScreen(
        title = route.title,
        onBack = { navState.goBack(route.title) },
        onLoadSharedContent = { repository.getSharedContent(route.chatId) },
        onGoToMessage = { messageId -> navState.goBackToChatWith(scrollToMessageId = messageId) },
        avatarUrl = (if (isGroupChat) chat?.avatar else peer?.avatar)?.takeIf { it.isNotBlank() },
        subtitle = (chat?.username ?: peer?.username)?.let { "@$it" },
        isOnline = chat?.isDirectChatOnline(presence) == true,
        groupInfo = chat?.takeIf { isGroupChat }?.let {
            GroupManagementInfo(
                name = it.name,
                description = it.description.orEmpty(),
                avatar = it.avatar,
                username = it.username.orEmpty(),
                public = it.isPublic == true,
                ttl = it.disappearingTtlSeconds,
            )
        },
        isChannel = chat?.isChannel == true,
        memberCount = memberCount.value,
        isOwner = chat?.isOwner == true,
        muted = chat?.notificationsEnabled == false,
        onToggleMute = chat?.let { current ->
            {
                services.scope.launch {
                    // The chat's notificationsEnabled goes where the chat list passes its mute
                    // flag. An unmuted chat (true) therefore asks for mute, and a muted one
                    // (false) asks to unmute.
                    updateChatPreferencesAction(repository, current.id, current.notificationsEnabled, services.onRefreshBootstrap, services.snackbarHostState, context)
                }
            }
        },
        onStartCall = when {
            // A direct peer gets an audio call. A group opens a group audio call with an empty
            // room id, and any other chat gets no call action.
            peer != null -> {
                { services.startDirectCall(peer.id, peer.displayName, CallType.Audio, peer.avatar.takeIf(String::isNotBlank)) }
            }
            chat?.isGroup == true -> {
                { navState.openGroupCall("", route.chatId, "audio") }
            }
            else -> null
        },
        onSearch = { navState.goBackToChatWith(search = true) },
        onMembers = if (isGroupChat) { { membersOpen.value = true } } else null,
        onManage = if (chat?.isAdmin == true || chat?.isOwner == true) { { manageOpen.value = true } } else null,
        onOpenWallpaper = peer?.let { { wallpaperOpen.value = true } }, // group chats show only the account wallpaper
        isBlocked = peer?.let { services.blockedByMeOverrides.value[route.chatId] ?: (chat?.isBlockedByMe == true) },
        onSetBlocked = peer?.let { member ->
            { block: Boolean ->
                services.blockedByMeOverrides.value = services.blockedByMeOverrides.value + (route.chatId to block)
                // The override changes first so the screen reflects the choice at once. The block
                // or unblock action then gets the same map.
                if (block) {
                    blockUserAction(services.userRepository, member.id, services.onRefreshBootstrap, route.chatId, services.snackbarHostState, context, services.blockedByMeOverrides)
                } else {
                    unblockUserAction(services.userRepository, member.id, services.onRefreshBootstrap, route.chatId, services.snackbarHostState, context, services.blockedByMeOverrides)
                }
            }
        },
        disappearingSeconds = chat?.disappearingTtlSeconds,
        onSetDisappearing = { seconds -> setDisappearingAndRefresh(repository, route, services.onRefreshBootstrap, seconds) },
        onLeave = chat?.takeIf { isGroupChat }?.let { current ->
            {
                // Leaving is wrapped so it launches on the shell scope and returns Unit.
                // LeaveGroupAction decides whether and when to call it, using the member loader
                // and the current user.
                val leave = { services.scope.launch { leaveChatAndNavigate(current, repository, route, services.onRefreshBootstrap, navState, context.applicationContext) }; Unit }
                services.scope.launch { LeaveGroupAction(current.isChannel, { loadGroupMembers(repository, route) }, context, leave, services.userId).run() }
            }
        },
    )
    // Both sheets need the chat from the session. Closing the members sheet refreshes the
    // bootstrap so membership changes reach the session.
    if (membersOpen.value && chat != null) {
        GroupMembersSheet(
            currentUserId = services.userId,
            isChannel = chat.isChannel,
            onDismiss = { membersOpen.value = false; services.onRefreshBootstrap() },
            onGetMembers = { loadGroupMembers(repository, route) },
            onGetPermissions = { getGroupPermissions(repository, route) },
            onSearchUsers = { query -> searchShellUsers(services.userRepository, query) },
            onAddMember = { userId -> addGroupMember(repository, route, userId) },
            onRemoveMember = { userId -> removeGroupMember(repository, route, userId) },
            onSetAdmin = { userId, admin -> setGroupMemberAdmin(repository, route, userId, admin) },
            onGetBlockedMembers = { loadProfileBlockedGroupMembers(repository, route) },
            onUnblockMember = { userId -> unblockGroupMember(repository, route, userId) },
            onMuteMember = { userId, minutes -> muteProfileGroupMember(repository, route, userId, minutes) },
        )
    }
    if (manageOpen.value && chat != null) {
        // Info updates fall back to the chat's current name and avatar when the update leaves them
        // null, and pass description, username and visibility as given. Uploads use image/jpeg
        // when the resolver has no type. Comments and stats exist only for channels, and a deleted
        // group returns to the chat list root.
        GroupSettingsSheet(
            userId = services.userId,
            channel = chat.isChannel,
            info = GroupManagementInfo(chat.name, chat.description.orEmpty(), chat.avatar, chat.username.orEmpty(), chat.isPublic == true, chat.disappearingTtlSeconds),
            actions = GroupManagementActions(
                members = { loadGroupMembers(repository, route) },
                updateInfo = { update ->
                    repository.updateGroup(route.chatId, update.name ?: chat.name, update.avatar ?: chat.avatar, update.description, update.username, update.public)
                },
                upload = { uri, onProgress -> uploadMedia(repository, uri, context.contentResolver.getType(uri) ?: "image/jpeg", onProgress) },
                permissions = { getGroupPermissions(repository, route) },
                updatePermissions = { permissions -> updateGroupPermissions(repository, route, permissions) },
                reactions = { loadDisabledReactionEmojis(repository, route) },
                updateReactions = { emojis -> saveDisabledReactionEmojis(repository, route, emojis) },
                comments = if (chat.isChannel) { { loadProfileChannelCommentSettings(repository, route) } } else null,
                updateComments = if (chat.isChannel) { { settings -> saveCommentSettings(repository, route, settings) } } else null,
                stats = if (chat.isChannel) { { loadProfileChannelStats(repository, route) } } else null,
                setTtl = { seconds -> setDisappearingAndRefresh(repository, route, services.onRefreshBootstrap, seconds) },
                invite = { createInviteLink(repository, route) },
                getInvite = { getInviteLink(repository, route) },
            ),
            onDismiss = { manageOpen.value = false },
            onSaved = services.onRefreshBootstrap,
            onDeleteGroup = { deleteChat(repository, route) },
            onGroupDeleted = {
                manageOpen.value = false
                services.onRefreshBootstrap()
                navState.openRoot(RootDestination.Chats)
            },
        )
    }
}

@Composable
private fun ChannelPreviewRoute(route: AppRoute.ChannelPreview, services: ShellServices) {
    // The shell's repository is used, not a per-chat one. After subscribing, the bootstrap
    // refreshes and the channel opens as a chat.
    val repository = services.shellChatRepository
    ChannelPreviewScreen(
        channelId = route.channelId,
        fallbackTitle = route.title,
        currentUserId = services.userId,
        onBack = { services.navState.goBack(route.title) },
        onLoadPreview = ChannelPreviewLoader(repository)::invoke,
        onLoadMessages = ChannelMessagesLoader(repository),
        onSubscribe = ChannelSubscriber(repository),
        onSubscribed = { channelId, title ->
            services.onRefreshBootstrap()
            services.navState.openChat(channelId, title)
        },
    )
}

@Composable
private fun EntityLinkRoute(route: AppRoute.EntityLink, services: ShellServices) {
    val context = LocalContext.current
    // A direct call link needs the peer JSON's "id". The name falls back from displayName to
    // username and then to an empty string. A group link opens room "group-call-<id>" with the
    // link's call instance.
    EntityLinkScreen(
        url = route.url,
        userId = services.userId,
        resolve = ResolveEntityLinkFunction(services.accountApi),
        callTarget = { target, close ->
            CallLinkEntry(
                url = route.url,
                userId = services.userId,
                target = target,
                api = services.accountApi,
                available = services::callAvailable,
                onSelf = close,
                onCancel = close,
                // The link's call id (from opening the link), its owner, and the link token.
                onDirect = { callId, peer, linkToken, _ ->
                    close()
                    services.startDirectCall(
                        peer.getString("id"),
                        peer.optString("displayName", peer.optString("username")),
                        CallType.Audio,
                        null,
                        linkToken,
                        callId,
                    )
                },
                onGroup = { groupId, callInstanceId ->
                    close()
                    services.navState.openGroupCall("group-call-$groupId", groupId, "audio", callInstanceId)
                },
            )
        },
        chats = services.shellChatRepository,
        navigate = NavigateMainShell(services.navState),
        // The link has been handled, so it is not re-opened at the next start; the session learns the chat it made or joined.
        finish = { PendingEntityLink(context).clear(); services.onRefreshBootstrap() },
    )
}

@Composable
private fun GroupCallRoute(route: AppRoute.GroupCall, services: ShellServices) {
    val context = LocalContext.current
    // Without a realtime client the route shows only a message and returns before any view model
    // is created.
    val client = services.realtimeClient ?: return Text(
        text = stringResource(R.string.realtime_unavailable),
        modifier = Modifier.padding(24.dp),
    )
    val user = services.session.user
    // The key holds chat, room and instance, so each call gets its own view model. Chat "c1", room
    // "" and a null instance give "group-call:c1::null".
    val viewModel: GroupCallViewModel = viewModel(
        key = "group-call:${route.chatId}:${route.roomId}:${route.callInstanceId}",
        factory = GroupCallViewModel.factory(context, client, user.id, user.displayName, user.avatar, services.environment.apiBaseUrl, services.session.token),
    )
    // Any value other than "video", including unexpected ones, opens an audio call.
    val callType = if (route.callType == "video") CallType.Video else CallType.Audio
    // Started once per view model, with the effect's own scope passed in.
    LaunchedEffect(viewModel) { StartOrJoinGroupCall(viewModel, route, callType)(this) }
    DisposableEffect(viewModel.controller) { GroupCallDisposable(viewModel.controller) }
    LaunchedEffect(viewModel.controller) {
        // Every state emission calls openActiveGroupCall with the controller, the route and the
        // navigation state.
        viewModel.controller.state.collect { openActiveGroupCall(viewModel.controller, route, services.navState) }
    }
    // The chat's name is used when the session knows the chat, and a generic title otherwise.
    val chatName = services.session.chats.find { it.id == route.chatId }?.name ?: stringResource(R.string.chat_open_title)
    // Invite actions use the chat and the call instance, with an empty string when the instance is
    // null.
    GroupCallScreen(
        controller = viewModel.controller,
        groupName = chatName,
        onNavigateBack = { services.navState.goBack(chatName) },
        inviteActions = callLinkMenuItems(services.accountApi, services.userId, route.chatId to route.callInstanceId.orEmpty()),
    )
}

@Composable
private fun CallsRoute(services: ShellServices) {
    val context = LocalContext.current
    // Keyed by user, so another account on the same owner gets its own history view model.
    val viewModel: CallHistoryViewModel = viewModel(
        key = "call-history:${services.userId}",
        factory = CallHistoryViewModel.Factory(context.applicationContext as Application, services.userId),
    )
    val uiState by viewModel.uiState.collectAsState()
    val filter by viewModel.filter.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    // Group calls can start only in group chats that are not channels. Call-backs map video log
    // entries to video calls and everything else to audio.
    CallHistoryScreen(
        uiState = uiState,
        activeFilter = filter,
        searchQuery = query,
        groupChats = services.session.chats.filter { it.isGroup && !it.isChannel }.map {
            GroupChatInfo(it.id, it.name, it.avatar.takeIf(String::isNotBlank))
        },
        onSearchChange = CallHistorySearch(viewModel),
        onFilterChange = CallHistorySetFilter(viewModel),
        onStartGroupCall = { chatId, type ->
            services.navState.openGroupCall("", chatId, if (type == CallLogType.Video) "video" else "audio")
        },
        onCallBack = { entry ->
            services.startDirectCall(
                entry.remoteUserId,
                entry.name,
                if (entry.callType == CallLogType.Video) CallType.Video else CallType.Audio,
                entry.avatarUrl,
            )
        },
        onDeleteEntry = CallHistoryDeleteEntry(viewModel),
        onClearHistory = ClearCallHistory(viewModel),
        linkActions = callLinkMenuItems(services.accountApi, services.userId) { person ->
            services.startDirectCall(person.id, person.name, CallType.Audio, person.avatarUrl)
        },
    )
}

@Composable
private fun ContactsRoute(services: ShellServices) {
    val context = LocalContext.current
    val scope = services.scope
    val state by services.addressBook.state.collectAsState()
    val policy by services.accountRepository.policy.collectAsState()
    // Until the policy loads, the discovery switch shows the toggle's default value.
    AddressBookPeopleScreen(
        state = state,
        discovery = policy.value?.enabled(AccountToggle.ContactDiscovery) ?: AccountToggle.ContactDiscovery.defaultValue,
        onDiscovery = { enabled ->
            scope.launch {
                // The toggle runs in its own coroutine on the shell scope through quietly.
                quietly { updateAccountPolicy(services.accountRepository, AccountPolicyChange.Toggle(AccountToggle.ContactDiscovery, enabled)) }
            }
        },
        onSync = { scope.launch { quietly { syncAddressBook(services.addressBook) } } },
        configure = AddressBookConfigurer(services.addressBook, scope)::invoke,
        parseFile = ContactCardReader(context)::invoke,
        importCards = ContactImportApplier(services.addressBook)::invoke,
        onOperation = AddressOperationEnqueuer(services.addressBook)::invoke,
        onCancel = AddressBookCanceller(services.addressBook)::invoke,
        onRetry = AddressBookRetrier(services.addressBook)::invoke,
        search = AccountPeopleSearcher(services.accountRepository)::invoke,
        addPerson = { id -> scope.launch { quietly { AddContactAndSync(services.accountRepository, id, services.addressBook)() } } },
        openChat = { person -> openDirectChat(person, services.shellChatRepository, services.onRefreshBootstrap, services.navState) },
    )
}

@Composable
private fun SettingsRoute(services: ShellServices) {
    val navState = services.navState
    // This is null without a call controller. It feeds the "return to call" action below.
    val activeCall = services.callController?.state?.collectAsState()?.value
    // The model is rebuilt on each recomposition. Return to call appears only while
    // isCallAvailable reports false, and it passes the remote name for an active call or an empty
    // string.
    SettingsScreen(
        state = SettingsUiState.Content(settingsModel(services, LocalContext.current)),
        onOpenProfile = OpenProfileReference(navState),
        onOpenNotifications = OpenNotificationsSettingsReference(navState),
        onOpenSecurity = OpenSecurityReference(navState),
        onOpenPrivacy = { navState.navigate(AppRoute.Privacy) },
        onOpenSessions = { navState.navigate(AppRoute.Sessions) },
        onOpenFiles = { navState.navigate(AppRoute.Files) },
        onOpenAppearance = OpenAppearanceReference(navState),
        onOpenLanguage = OpenLanguageReference(navState),
        onOpenCacheSettings = OpenCacheSettingsAction(navState),
        onLogout = LogoutAction(services.sessionViewModel)::invoke,
        onRetry = services.onRefreshBootstrap,
        onReturnToCall = activeCall?.takeIf { !isCallAvailable(it) }?.let { call ->
            { services.onOpenGlobalCall((call as? CallState.Active)?.info?.remoteName.orEmpty()) }
        },
        updateItem = { UpdateSettingsRow(services) },
    )
}

/** The settings row that shows the app version and checks for an update when tapped. */
@Composable
private fun LazyItemScope.UpdateSettingsRow(services: ShellServices) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isChecking = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Both messages are resolved during composition and passed to the action as plain strings with
    // the states it updates.
    val onCheck = manualUpdateCheckAction(
        scope,
        isChecking,
        context,
        services.updateState,
        stringResource(R.string.update_up_to_date),
        services.updateSnackbarHostState,
        stringResource(R.string.update_check_failed),
        status,
        failed,
    )
    // A status, once set, replaces the version line, and it turns red after a failure. The row
    // cannot be tapped while a check is running.
    ListItem(
        headlineContent = { Text(stringResource(R.string.update_settings_label)) },
        supportingContent = {
            Text(
                status.value ?: stringResource(R.string.update_settings_version, BuildConfig.VERSION_NAME),
                color = if (failed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        modifier = Modifier.fillMaxWidth().clickable(enabled = !isChecking.value, onClick = onCheck),
    )
}

@Composable
private fun SecurityRoute(services: ShellServices) {
    val context = LocalContext.current
    val user = services.session.user
    val auth = services.authRepository
    // Whether a local private key exists is re-read only when the key revision changes. The backup
    // save and the restore receive that revision state.
    SecurityScreen(
        model = SecurityUiModel(
            email = user.email,
            authProvider = user.authProvider,
            hasPassword = user.hasPassword,
            hasKeyBackup = user.hasKeyBackup,
            keyBackupType = user.keyBackupType,
            hasE2eePublicKey = user.hasE2eePublicKey,
            hasLocalE2eePrivateKey = remember(services.securityLocalKeyRevision.value) { auth.hasLocalE2eePrivateKey() },
        ),
        onBack = { services.navState.goBack("") },
        onSetAccountPassword = SetAccountPasswordAction(auth, services.onRefreshBootstrap, context)::invoke,
        onChangePassword = ChangePasswordAction(auth, services.onRefreshBootstrap, context)::invoke,
        onSaveCloudBackupPassword = SaveCloudBackupPasswordAction(auth, services.onRefreshBootstrap, services.securityLocalKeyRevision, context)::invoke,
        onRestoreE2eeBackup = RestoreE2eeBackupAction(auth, services.onRefreshBootstrap, services.securityLocalKeyRevision, context)::invoke,
        snackbarHostState = services.snackbarHostState,
    )
}

@Composable
private fun PrivacyRoute(services: ShellServices) {
    AccountPrivacyScreen(
        state = rememberAccountSettingsState(services.accountRepository),
        onBack = { services.navState.goBack("") },
        onRefresh = {
            services.scope.launch {
                // The policy refresh and then the blocked-list refresh run in order in one
                // coroutine, each inside its own quietly.
                quietly { refreshAccountPolicy(services.accountRepository) }
                quietly { refreshBlockedAction(services.accountRepository) }
            }
        },
        onChange = { change -> updateAccountPolicy(services.accountRepository, change) },
        onUnblock = { id -> unblockAndRefresh(services.accountRepository, id, services.onRefreshBootstrap) },
        onOpenAccountDeletion = { services.navState.navigate(AppRoute.AccountDeletion) },
    )
}

/** The account's policy, contacts and blocked users as the account settings screens show them. */
@Composable
private fun rememberAccountSettingsState(repository: AccountRepository): AccountSettingsUiState {
    // Collects the three account flows and flattens each one's value, loading and error into a
    // single state for the screen.
    val policy by repository.policy.collectAsState()
    val contacts by repository.contacts.collectAsState()
    val blocked by repository.blocked.collectAsState()
    return AccountSettingsUiState(
        policy = policy.value,
        policyLoading = policy.loading,
        policyError = policy.error,
        contacts = contacts.value,
        contactsLoading = contacts.loading,
        contactsError = contacts.error,
        blocked = blocked.value,
        blockedLoading = blocked.loading,
        blockedError = blocked.error,
    )
}

@Composable
private fun CacheSettingsRoute(services: ShellServices) {
    val context = LocalContext.current
    // No explicit key is given, so the view model is shared per owner by its class.
    val viewModel: CacheSettingsViewModel = viewModel(factory = CacheSettingsViewModel.factory(context))
    val state by viewModel.uiState.collectAsState()
    CacheSettingsScreen(
        state = state,
        onClearAll = ClearAllCacheAction(viewModel),
        onClearKind = ClearCacheKindAction(viewModel),
        onChangeMaxSize = SetCacheMaxBytesAction(viewModel),
        onToggleWifiOnly = SetCacheOnlyOnWifiAction(viewModel),
        onToggleAutoClean = SetAutoCleanOnLowSpaceAction(viewModel),
        onChangeMaxAge = SetMaxAgeDaysAction(viewModel),
        onSelectKind = SelectKindFunctionRef(viewModel),
        onBack = { services.navState.goBack("") },
    )
}

@Composable
private fun SessionsRoute(services: ShellServices) {
    // Each refresh runs quietly on the shell scope. Revoking goes straight to
    // revokeSessionOrOthers with the chosen id.
    val sessions by services.managementRepository.sessions.collectAsState()
    AccountSessionsScreen(
        sessions = sessions.value,
        loading = sessions.loading,
        error = sessions.error,
        onBack = { services.navState.goBack("") },
        onRefresh = { services.scope.launch { quietly { refreshAccountSessions(services.managementRepository) } } },
        onRevoke = { id -> revokeSessionOrOthers(services.managementRepository, id) },
    )
}

@Composable
private fun FilesRoute(services: ShellServices) {
    val context = LocalContext.current
    // Kept as State, not delegated, because refreshOrLoadMoreFiles receives the State itself. Chat
    // names come from the session snapshot.
    val files = services.managementRepository.files.collectAsState()
    AccountFilesScreen(
        state = files.value,
        chatNames = services.session.chats.associate { it.id to it.name },
        onBack = { services.navState.goBack("") },
        onType = { type -> services.scope.launch { quietly { refreshAccountFiles(services.managementRepository, type) } } },
        onLoadMore = { services.scope.launch { quietly { refreshOrLoadMoreFiles(services.managementRepository, files) } } },
        // A file is a media message: its id is the message's id.
        onOpen = { file -> services.navState.openFile(file.chatId, services.session.chats.find { it.id == file.chatId }?.name.orEmpty(), file.id) },
        onPreview = { file ->
            file.mediaUrl?.let { url -> services.scope.launch { quietly { openAccountFile(context, url, file) } } }
        },
    )
}

@Composable
private fun AccountDeletionRoute(services: ShellServices) {
    val context = LocalContext.current
    // Deletion and the data it loads both go through the management repository. Back simply pops
    // this screen.
    AccountDeletionScreen(
        load = DeletionFunctionRef(services.managementRepository),
        delete = { credential, reassignments -> deleteAccount(services.managementRepository, credential, reassignments) },
        // A dismissed Google chooser ends the check the way a cancelled coroutine does.
        googleCredential = { googleIdToken(context) ?: throw CancellationException("Google sign-in dismissed") },
        onBack = { services.navState.goBack("") },
    )
}

@Composable
private fun ProfileRoute(services: ShellServices) {
    val context = LocalContext.current
    val user = services.session.user
    // The model is built from the session's user, so the fields change only after the session
    // does. Logout uses the same action as the settings screen.
    ProfileScreen(
        model = ProfileUiModel(
            displayName = user.displayName,
            username = user.username,
            avatarUrl = user.avatar,
            bio = user.bio,
            email = user.email,
            phone = user.phone,
            quickReactionEmoji = user.quickReactionEmoji,
            authProvider = user.authProvider,
            hasKeyBackup = user.hasKeyBackup,
            hasPublicKey = user.hasE2eePublicKey,
        ),
        onBack = { services.navState.goBack("") },
        onSaveProfile = ProfileUpdateAction(services.sessionViewModel, services.application)::invoke,
        onUploadAvatar = AvatarUploadAction(services.sessionViewModel)::invoke,
        onUpdateQuickReaction = UpdateQuickReactionAction(services.authRepository, services.onRefreshBootstrap, context)::invoke,
        onOpenSecurity = OpenSecurityReference(services.navState),
        onLogout = LogoutAction(services.sessionViewModel)::invoke,
    )
}

@Composable
private fun NotificationsSettingsRoute(services: ShellServices) {
    val context = LocalContext.current
    val policy by services.accountRepository.policy.collectAsState()
    // Re-read after each change so the switches show what is stored.
    var revision by remember { mutableStateOf(0) }
    // Each switch writes its preference and bumps the revision, which rebuilds the model. Turning
    // vibration off changes revision from 0 to 1, so settingsModel reads the stored switches
    // again.
    val model = remember(revision) { settingsModel(services, context) }
    NotificationsSettingsScreen(
        model = model,
        policy = policy.value,
        policyLoading = policy.loading,
        onBack = { services.navState.goBack("") },
        onMessageSoundsChange = { PushPreferences.setMessageSoundsEnabled(context, it); revision++ },
        onVibrationChange = { PushPreferences.setVibrationEnabled(context, it); revision++ },
        onPreviewsChange = { PushPreferences.setPreviewsEnabled(context, it); revision++ },
        onPolicyChange = { change -> updateAccountPolicy(services.accountRepository, change) },
    )
}

@Composable
private fun AppearanceRoute(services: ShellServices) {
    // The wallpaper screen is a local sub-screen, not a route. Back returns to Appearance, and any
    // appearance change bumps the shared appearanceRevision.
    var showWallpapers by remember { mutableStateOf(false) }
    if (showWallpapers) {
        BackHandler { showWallpapers = false }
        SyncedWallpaperScreen(controller = services.wallpaperRepository, onBack = { showWallpapers = false })
    } else {
        AppearanceScreen(
            onBack = { services.navState.goBack("") },
            onOpenWallpapers = { showWallpapers = true },
            onChanged = { appearanceRevision.intValue++ },
        )
    }
}

/** The signed-in account, the environment and the stored notification switches, as the settings screens show them. */
private fun settingsModel(services: ShellServices, context: android.content.Context): SettingsUiModel {
    // Reads the stored notification switches on each call, so callers that want fresh values must
    // call it again.
    val user = services.session.user
    val environment = services.environment
    val notifications = PushPreferences.notificationSettings(context)
    // Environment fields come straight from AppEnvironment. Push shows whether it is enabled and
    // whether Firebase is configured on this device.
    return SettingsUiModel(
        displayName = user.displayName,
        username = user.username,
        avatarUrl = user.avatar,
        email = user.email,
        messageSoundsEnabled = notifications.messageSoundsEnabled,
        vibrationEnabled = notifications.vibrationEnabled,
        notificationPreviewsEnabled = notifications.previewsEnabled,
        environmentName = environment.name,
        apiBaseUrl = environment.apiBaseUrl,
        socketBaseUrl = environment.socketBaseUrl,
        isDebugBuild = environment.isDebug,
        pushEnabled = environment.enablePush,
        pushConfigured = PushRegistrar.isFirebaseConfigured(context),
        callsEnabled = environment.enableCalls,
    )
}

/** The runtime permissions a call of [callType] needs. */
internal fun callPermissions(callType: CallType): List<String> = buildList {
    // The microphone is always needed and the camera only for video, so an audio call asks for one
    // permission and a video call for two.
    add(Manifest.permission.RECORD_AUDIO)
    if (callType == CallType.Video) add(Manifest.permission.CAMERA)
}
