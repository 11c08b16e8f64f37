/*
 * Builds and runs everything that belongs to one signed-in session, then renders the bottom
 * navigation and the current route's screen. Repositories, controllers and per-session UI state
 * are remembered with the session token as key, so a new token rebuilds them, and
 * DisposableEffects keyed on each instance dispose the old ones. LaunchedEffects start background
 * refreshes, feed realtime events into a collector that updates the shared presence, block and
 * folder state, and consume the live entry, call launch and share slots filled by
 * ElsalorNativeApp. All of this is gathered into ShellServices for ShellRoute. Chat choice for
 * shares goes through ShareTargetSheet, and the quietly wrapper keeps failed background work from
 * ending its effect.
 */
package app.elsalor.messenger.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.app.ContactsSyncJob
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.app.update.UpdateUiState
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomNav
import app.elsalor.messenger.core.designsystem.component.ElsalorNavItem
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.RootDestination
import app.elsalor.messenger.core.navigation.rootDestination
import app.elsalor.messenger.data.auth.account.AccountManagementRepository
import app.elsalor.messenger.data.auth.account.AccountRepository
import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.AndroidPhoneContactsSource
import app.elsalor.messenger.data.auth.account.EncryptedAddressBookStorage
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import app.elsalor.messenger.data.auth.account.HttpAddressBookRemote
import app.elsalor.messenger.data.auth.account.WallpaperRepository
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.repository.createAuthRepository
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.outbox.createChatOutbox
import app.elsalor.messenger.data.chat.repository.DemoChatRepository
import app.elsalor.messenger.data.chat.repository.createChatRepository
import app.elsalor.messenger.data.chat.repository.createDraftSyncController
import app.elsalor.messenger.data.chat.repository.createUserRepository
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.feature.calls.CallHistorySync
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import java.io.File
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The signed-in shell: the session-scoped repositories and background work of one account, the
 * bottom navigation, and the screen of the current [AppRoute].
 */
@Composable
internal fun MainShell(
    environment: AppEnvironment,
    session: AuthenticatedSession,
    sessionViewModel: SessionViewModel,
    application: ElsalorNativeApplication,
    onOpenGlobalCall: (String) -> Unit,
    liveEntry: MutableState<app.elsalor.messenger.core.navigation.ExternalEntryRequest?>,
    liveCallLaunchId: MutableState<Long?>,
    liveShare: MutableState<PendingShareData?>,
    updateState: UpdateUiState,
    updateSnackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // These locals are read again on each recomposition, so they always reflect the current
    // session passed in.
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val user = session.user
    val token = session.token
    val apiBaseUrl = environment.apiBaseUrl
    // Keyed on the user id and not the token, so a refreshed token for the same user keeps the
    // open route, while a different user starts fresh on the chat list.
    val navState = remember(user.id) { MainShellState(initialRoute = AppRoute.ChatList) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The outbox lambda is built once per token, and through this reference it still sees the
    // chats of the newest session.
    val sessionRef = rememberUpdatedState(session)
    // Remembered per view model so the same lambda instance goes to the realtime collector and
    // ShellServices on every recomposition.
    val onRefreshBootstrap: () -> Unit = remember(sessionViewModel) { { RefreshBootstrapAction(sessionViewModel)() } }

    // Everything below belongs to one session token; a new token rebuilds it.
    val isCurrent: suspend () -> Boolean = remember(token) {
        { AndroidKeystoreSessionTokenStore(applicationContext).readToken() == token }
    }
    // The base URL and user id are joined by a newline, so the same user id on two servers gets
    // separate encrypted address-book storage and a separate, digested device wallpaper folder.
    val identity = "$apiBaseUrl\n${user.id}"
    // Each of these is rebuilt when the token changes, and all of them get that token, so no
    // repository outlives the session it was made for.
    val shellChatRepository = remember(token) { createChatRepository(applicationContext, apiBaseUrl, token) }
    val userRepository = remember(token) { createUserRepository(apiBaseUrl, token) }
    val authRepository = remember(token) { createAuthRepository(applicationContext, environment, boundToken = token) }
    val accountApi = remember(token) { HttpAccountRemoteDataSource(apiBaseUrl, token) }
    // Both account repositories share isCurrent, which compares the token stored on the device
    // with this session's token.
    val accountRepository = remember(token) { AccountRepository(accountApi, isCurrent) }
    val managementRepository = remember(token) { AccountManagementRepository(accountApi, isCurrent) }
    // The address book, its encrypted storage and its remote are scoped to the same identity and
    // token; stillAccountOwner lets it check that the account is still current.
    val addressBook = remember(token) {
        AddressBookRepository(
            owner = identity,
            storage = EncryptedAddressBookStorage(applicationContext, identity),
            remote = HttpAddressBookRemote(apiBaseUrl, token),
            phone = AndroidPhoneContactsSource(applicationContext),
            stillAccountOwner = isCurrent,
        )
    }
    // Cached downloads go to the cache directory, while wallpapers set on the device go under the
    // no-backup directory, in a folder per identity digest.
    val wallpaperRepository = remember(token) {
        WallpaperRepository(
            apiBaseUrl,
            token,
            File(applicationContext.cacheDir, "wallpapers"),
            isCurrent,
            deviceDirectory = File(applicationContext.noBackupFilesDir, "device-wallpapers/${AddressBookRepository.digest(identity)}"),
        )
    }
    // Started as soon as it is created; its sync failures are collected further down.
    val draftController = remember(token) {
        createDraftSyncController(applicationContext, apiBaseUrl, token, user.id).also { it.start() }
    }
    // Null for the demo session, whose repository sends locally (the thread then sends directly).
    val outbox = remember(token) {
        // Returning here skips creation and starting entirely when the repository is the demo one.
        if (shellChatRepository is DemoChatRepository) return@remember null
        // The callback looks a chat up by id in the latest session and gives null when the chat is
        // no longer listed.
        createChatOutbox(applicationContext, apiBaseUrl, token, user.id) { chatId ->
            sessionRef.value.chats.find { it.id == chatId }
        }.also { it.start() }
    }
    // Null for the demo session, which has no server.
    val realtimeClient = remember(token) { application.ensureRealtimeClient(environment.socketBaseUrl, token, user.id) }
    // Null when there is no realtime client or calls are turned off. The composable scope it gets
    // is cancelled when MainShell leaves composition.
    val callController = remember(token, realtimeClient) {
        realtimeClient?.takeIf { environment.enableCalls }?.let { client ->
            application.callSessionManager.ensureController(
                signalingClient = CallSignalingClient(client),
                currentUserId = user.id,
                currentUserName = user.displayName,
                currentUserAvatar = user.avatar,
                apiBaseUrl = apiBaseUrl,
                authToken = token,
                scope = scope,
                realtimeEvents = client.events,
            )
        }
    }

    // Mirrors the server's call history into the account's CallHistoryStore while this session lasts.
    val callHistorySync = remember(token, realtimeClient) {
        // Built only with a realtime client, whose event stream it consumes; otherwise no sync
        // runs.
        realtimeClient?.let { CallHistorySync(applicationContext, user.id, apiBaseUrl, token, scope, it.events) }
    }
    // Cancels the old sync whenever the key changes to a new instance or null, and when MainShell
    // leaves composition.
    DisposableEffect(callHistorySync) { onDispose { callHistorySync?.cancel() } }

    // Every value in this group resets to empty or zero when the token changes, so one session's
    // overrides never apply to another.
    val presenceOverrides = remember(token) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val presenceRevision = remember(token) { mutableStateOf(0L) }
    val chatFolders = remember(token) { mutableStateOf<List<ChatFolder>>(emptyList()) }
    val archiveOperations = remember(token) { mutableStateListOf<String>() }
    // Blocks and unblocks shown before the server confirms them, by chat id.
    val blockedByMeOverrides = remember(token) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val securityLocalKeyRevision = remember(token) { mutableStateOf(0) }
    // The chat a share was sent to, with what was shared, until that chat's screen submits it.
    val shareForChat = remember(token) { mutableStateOf<Pair<String, PendingShareData>?>(null) }
    val callInvites = remember(token) { mutableStateListOf<JSONObject>() }
    // A 1:1 call waiting for the microphone/camera permission.
    val pendingOutgoingCall = remember(token) { mutableStateOf<PendingOutgoingCallRequest?>(null) }
    // The waiting request is read and cleared before the result is checked, so a denial drops it;
    // the call goes ahead only if every requested permission was granted.
    val callPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val request = pendingOutgoingCall.value ?: return@rememberLauncherForActivityResult
        pendingOutgoingCall.value = null
        if (granted.values.all { it }) placeCall(callController, request, onOpenGlobalCall)
    }

    // Each helper builds the dispose result for one instance. Because the key is that instance,
    // rebuilding it on a new token disposes the old one before the new effect starts.
    DisposableEffect(accountRepository) { AccountRepositoryDisposable(accountRepository) }
    DisposableEffect(managementRepository) { AccountManagementDisposable(managementRepository) }
    DisposableEffect(addressBook) { AddressBookDisposableEffect(addressBook) }
    DisposableEffect(wallpaperRepository) { WallpaperDisposableEffect(wallpaperRepository) }
    DisposableEffect(draftController) { DraftControllerDisposable(draftController) }
    DisposableEffect(outbox) { ChatOutboxDisposableEffect(outbox) }
    // Registered again for every realtime client, including null. The callback only needs networks
    // with internet capability, and the manager and callback are handed on together for disposal.
    DisposableEffect(realtimeClient) {
        val connectivityManager = applicationContext.getSystemService(ConnectivityManager::class.java)
        val callback = MainShellNetworkCallback(realtimeClient)
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        NetworkCallbackDisposable(connectivityManager, callback)
    }

    // Runs once per token. Like every quietly call here, a failure is dropped and left to the next
    // run.
    LaunchedEffect(token) { quietly { registerPushSession(environment, applicationContext, session) } }
    LaunchedEffect(addressBook) { quietly { keepAddressBookInSync(addressBook) } }
    LaunchedEffect(wallpaperRepository) { quietly { keepWallpaperFresh(wallpaperRepository) } }
    // The three refreshes run one after another, each wrapped separately, so a failed policy
    // refresh does not skip the contacts or blocked refreshes.
    LaunchedEffect(accountRepository) {
        quietly { refreshPolicy(accountRepository) }
        quietly { refreshContacts(accountRepository) }
        quietly { refreshBlocked(accountRepository) }
    }
    // The collection suspends until the effect is cancelled by a new client or by leaving
    // composition; there is nothing to collect without a client.
    LaunchedEffect(realtimeClient) {
        val client = realtimeClient ?: return@LaunchedEffect
        client.events.collect(
            RealtimeEventCollector(
                draftController = draftController,
                scope = scope,
                onInvalidateMessageReads = messageReadsInvalidator(sessionViewModel),
                realtimeToken = token,
                onInvalidatePresence = InvalidatePresenceFunction(sessionViewModel),
                onRefreshBootstrap = onRefreshBootstrap,
                onObserveMessageReads = ObserveMessageReadsFunction(sessionViewModel),
                accountRepository = accountRepository,
                wallpaperController = wallpaperRepository,
                addressBook = addressBook,
                environment = environment,
                context = applicationContext,
                session = session,
                presenceOverridesState = presenceOverrides,
                presenceRevisionState = presenceRevision,
                realtimeClient = client,
                onConfirmArchive = chatArchiveConfirmer(sessionViewModel),
                blockedByMeOverridesState = blockedByMeOverrides,
                chatFoldersState = chatFolders,
            ),
        )
    }
    // Blocks shown before the server confirms them give way once the refreshed chats agree, not when the event comes.
    LaunchedEffect(session.chats) {
        // An override is kept only while the chat's server value still differs. With overrides
        // {c1: true}, a refresh where c1 is blocked drops the override; if c1 is missing from the
        // chats, find gives null, null differs from true, and the override stays.
        blockedByMeOverrides.value = blockedByMeOverrides.value.filter { (chatId, blocked) -> session.chats.find { it.id == chatId }?.isBlockedByMe != blocked }
    }
    // Draft sync failures become snackbars for the life of this draft controller.
    LaunchedEffect(draftController) { draftController.syncFailed.collect(DraftSyncErrorCollector(snackbarHostState, context)) }
    // In the demo session the outbox is null, so no storage errors are collected.
    LaunchedEffect(outbox) { outbox?.storageError?.collect(OutboxStorageErrorCollector(snackbarHostState, context)) }
    // Reruns on every route change, so the refresh follows whichever screen is open.
    LaunchedEffect(navState.currentRoute, managementRepository) {
        quietly { refreshSessionsOrFiles(navState, managementRepository) }
    }
    // The contacts sync settings decide whether the address book is also synced in the background.
    LaunchedEffect(addressBook) {
        // Values from before the stored settings are loaded are ignored, and distinctUntilChanged
        // acts only on changes. For example, loaded with consent on and autoImport off gives false
        // and cancels; switching autoImport on gives true and schedules; repeated true values do
        // nothing.
        addressBook.state.filter { it.loaded }.map { it.consent && it.autoImport }.distinctUntilChanged().collect { background ->
            if (background) {
                ContactsSyncJob.schedule(applicationContext, apiBaseUrl, user.id, token)
            } else {
                ContactsSyncJob.cancelForOwner(applicationContext, user.id)
            }
        }
    }
    // Runs once per account API, that is, per token.
    LaunchedEffect(accountApi) {
        quietly {
            val items = accountApi.callInvites()
            // The list is cleared only after the fetch returns, so a failed fetch leaves the
            // invites already shown in place.
            callInvites.clear()
            callInvites.addAll((0 until items.length()).map(items::getJSONObject))
        }
    }

    // An entry that arrived from outside (deep link, notification) opens its route once.
    LaunchedEffect(liveEntry.value) {
        // The slot is cleared after navigating, which changes the key back to null; the restarted
        // effect then returns here without navigating again.
        val request = liveEntry.value ?: return@LaunchedEffect
        when (val route = request.route) {
            is AppRoute.Chat -> navState.openChat(route.chatId, route.title)
            is AppRoute.GroupCall -> navState.openGroupCall(route.roomId, route.chatId, route.callType, route.callInstanceId)
            else -> navState.navigate(route)
        }
        liveEntry.value = null
    }
    // A call launch request opens the call screen once the call controller holds a live call.
    LaunchedEffect(liveCallLaunchId.value, callController) {
        // With no controller the request stays in the slot, and because the controller is a key,
        // the effect runs again when one appears.
        if (liveCallLaunchId.value == null) return@LaunchedEffect
        val controller = callController ?: return@LaunchedEffect
        // Only these five call states count as a live call; for any other state, info is null.
        val info = when (val state = controller.state.value) {
            is CallState.Outgoing -> state.info
            is CallState.Incoming -> state.info
            is CallState.Connecting -> state.info
            is CallState.Active -> state.info
            is CallState.Restoring -> state.info
            else -> null
        }
        // If no call is live, the request is still cleared below, so it is dropped without opening
        // a screen.
        if (info != null) onOpenGlobalCall(info.remoteName)
        liveCallLaunchId.value = null
    }

    // Used as the back target's title when the chat cannot be found by name.
    val openChatTitle = stringResource(R.string.chat_open_title)
    // Leaving a group call returns to its chat's name; for any other route, or a chat no longer
    // listed, the generic title is passed.
    BackHandler(enabled = navState.canGoBack) {
        val callChatId = (navState.currentRoute as? AppRoute.GroupCall)?.chatId
        navState.goBack(session.chats.find { it.id == callChatId }?.name ?: openChatTitle)
    }

    // Built again on every recomposition, so screens always get the current session and state
    // holders.
    val services = ShellServices(
        environment = environment,
        session = session,
        sessionViewModel = sessionViewModel,
        application = application,
        navState = navState,
        snackbarHostState = snackbarHostState,
        scope = scope,
        onRefreshBootstrap = onRefreshBootstrap,
        onOpenGlobalCall = onOpenGlobalCall,
        shellChatRepository = shellChatRepository,
        userRepository = userRepository,
        authRepository = authRepository,
        accountApi = accountApi,
        accountRepository = accountRepository,
        managementRepository = managementRepository,
        addressBook = addressBook,
        wallpaperRepository = wallpaperRepository,
        draftController = draftController,
        outbox = outbox,
        realtimeClient = realtimeClient,
        callController = callController,
        presenceOverrides = presenceOverrides,
        chatFolders = chatFolders,
        archiveOperations = archiveOperations,
        blockedByMeOverrides = blockedByMeOverrides,
        securityLocalKeyRevision = securityLocalKeyRevision,
        shareForChat = shareForChat,
        updateState = updateState,
        updateSnackbarHostState = updateSnackbarHostState,
        pendingOutgoingCall = pendingOutgoingCall,
        callPermissionLauncher = callPermissionLauncher,
    )

    // The order must match RootDestination, because the selected index is the root's ordinal and
    // taps map back through entries by index.
    val navItems = listOf(
        RootNavSpec(RootDestination.Chats, R.string.nav_chats, Icons.Filled.Chat),
        RootNavSpec(RootDestination.Calls, R.string.nav_calls, Icons.Filled.Call),
        RootNavSpec(RootDestination.Contacts, R.string.nav_people, Icons.Filled.People),
        RootNavSpec(RootDestination.Settings, R.string.nav_settings, Icons.Filled.Settings),
    ).map { ElsalorNavItem(stringResource(it.labelRes), it.icon) }
    // Only unread chats that are not archived count. The count is the first badge, in the Chats
    // position; the other tabs show 0.
    val unreadChats = session.chats.count { it.unreadCount > 0 && !it.isArchived }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            val root = navState.currentRoute.rootDestination()
            if (navState.showsBottomBar && root != null) {
                // The bar appears only on routes that show it and that belong to a root
                // destination.
                ElsalorBottomNav(
                    items = navItems,
                    selectedIndex = root.ordinal,
                    onItemSelected = { navState.openRoot(RootDestination.entries[it]) },
                    badges = listOf(unreadChats, 0, 0, 0),
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Forward moves enter from the right and leave to the left, and back moves do the
            // reverse. On a 400-pixel-wide screen, a forward move starts the new screen 100 pixels
            // to the right.
            AnimatedContent(
                targetState = navState.currentRoute,
                transitionSpec = {
                    val direction = if (navState.isForward) 1 else -1
                    (slideInHorizontally { it / 4 * direction } + fadeIn()) togetherWith
                        (slideOutHorizontally { -it / 4 * direction } + fadeOut())
                },
                label = "mainShellRoute",
            ) { route ->
                ShellRoute(route, services)
            }
            // The notice sits below the route content and shows only while there is no realtime
            // client.
            if (realtimeClient == null) {
                Text(
                    text = stringResource(R.string.realtime_unavailable),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
    }

    // Incoming group-call invitations arrive as dialogs on the chat list, one at a time.
    callInvites.firstOrNull()?.takeIf { navState.currentRoute == AppRoute.ChatList }?.let { invite ->
        IncomingCallLink(
            item = invite,
            scope = scope,
            api = accountApi,
            onAccepted = { groupId, callInstanceId ->
                callInvites.remove(invite)
                navState.openGroupCall("group-call-$groupId", groupId, "audio", callInstanceId)
            },
            onDismissed = { callInvites.remove(invite) },
        )
    }

    // The sheet shows while a share is waiting, and archived chats are not offered. Picking a chat
    // clears the slot and parks the share under that chat's id until its screen submits it;
    // dismissing drops the share.
    liveShare.value?.let { share ->
        ShareTargetSheet(
            chats = session.chats.filter { !it.isArchived }.map { it.toChatListItem(context, presenceOverrides.value) },
            onChatSelected = { chat ->
                liveShare.value = null
                shareForChat.value = chat.id to share
                navState.openChat(chat.id, chat.name)
            },
            onDismiss = { liveShare.value = null },
        )
    }
}

/** Bottom sheet listing the chats a share can be sent to. */
@Composable
private fun ShareTargetSheet(
    chats: List<ChatItem>,
    onChatSelected: (ChatItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully expanded, with no half-height step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            text = stringResource(R.string.share_pick_chat_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // With no chats to offer, a message replaces the list.
        if (chats.isEmpty()) {
            Text(
                text = stringResource(R.string.share_no_chats),
                modifier = Modifier.padding(16.dp),
            )
        } else {
            // The row factory is built once per composition of the sheet, with the sheet state and
            // scope it needs, and every row calls it with its index.
            val item = ShareTargetPickerItem(chats, scope, sheetState, onChatSelected)
            LazyColumn {
                // Rows are addressed by index into the same list the factory was given, so the
                // count and the factory must come from the same chats.
                items(chats.size) { index -> item(this, index) }
            }
        }
    }
}

/** Runs one piece of background work; its failure is dropped, cancellation is not. */
internal suspend fun quietly(block: suspend () -> Unit) {
    // Rethrowing cancellation lets a LaunchedEffect whose key changed, or that left composition,
    // actually stop instead of going on as if the block had finished.
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Background refreshes retry on their next turn; the screens show their own errors.
    }
}
