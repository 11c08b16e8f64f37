/*
 * Translates each event from the realtime connection into local updates: writes to Compose state
 * for presence and folders, invalidate-then-refresh calls on the account repositories, and
 * callbacks into the shell that refresh bootstrap data or reconcile message reads, presence and
 * archive state. It serves as the collector of a RealtimeEvent flow, so emit handles one event per
 * call in the order the flow delivers them. Longer refreshes are started with launch on the
 * supplied scope, so emit returns without waiting for them. Every shell callback that takes a
 * token receives the same realtimeToken fixed at construction.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.data.auth.account.AccountRepository
import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.WallpaperRepository
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.chat.repository.DraftSyncController
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. Every value it changes lives in the injected MutableState holders or
 * repositories, so readers of those states see a write as soon as emit makes it.
 */
internal class RealtimeEventCollector(
    private val draftController: DraftSyncController,
    private val scope: CoroutineScope,
    private val onInvalidateMessageReads: (String) -> Unit,
    private val realtimeToken: String,
    private val onInvalidatePresence: (String, String?) -> Unit,
    private val onRefreshBootstrap: () -> Unit,
    private val onObserveMessageReads: (String, String, List<String>) -> Unit,
    private val accountRepository: AccountRepository,
    private val wallpaperController: WallpaperRepository,
    private val addressBook: AddressBookRepository,
    private val environment: AppEnvironment,
    private val context: Context,
    private val session: AuthenticatedSession,
    private val presenceOverridesState: MutableState<Map<String, Boolean>>,
    private val presenceRevisionState: MutableState<Long>,
    private val realtimeClient: RealtimeClient,
    private val onConfirmArchive: (String, String, Boolean) -> Unit,
    private val blockedByMeOverridesState: MutableState<Map<String, Boolean>>,
    private val chatFoldersState: MutableState<List<ChatFolder>>,
) : FlowCollector<RealtimeEvent> {

    override suspend fun emit(value: RealtimeEvent) {
        // Binding the event to a name lets each branch read the subtype's fields through a smart
        // cast.
        when (val event = value) {
            is RealtimeEvent.Connected -> {
                // A connection event is the broadest branch. It refreshes drafts, account data,
                // environment and presence, and it invalidates message reads and presence before
                // the final bootstrap refresh.
                draftController.refresh()
                refreshAccount(
                    scope = scope,
                    wallpaperController = wallpaperController,
                    addressBook = addressBook,
                    accountRepository = accountRepository,
                )
                // The environment refresh runs in its own coroutine, so the rest of this branch
                // continues without waiting for it.
                scope.launch {
                    refreshEnvironment(environment, context, session)
                }
                // The overrides are emptied before refreshPresence is handed the same state, so
                // that refresh starts from an empty map rather than from online or offline flags
                // set earlier.
                presenceOverridesState.value = emptyMap()
                refreshPresence(scope, presenceRevisionState, realtimeClient, presenceOverridesState)
                onInvalidateMessageReads(realtimeToken)
                // A null user id is passed here, while PrivacyUpdated passes one user's id.
                onInvalidatePresence(realtimeToken, null)
                onRefreshBootstrap()
            }

            is RealtimeEvent.ChatCreated -> onRefreshBootstrap()
            is RealtimeEvent.ChatDisappearingUpdated -> onRefreshBootstrap()
            is RealtimeEvent.MessageExpired -> onRefreshBootstrap()
            is RealtimeEvent.ChatUpdated -> {
                // isArchived is nullable; the archive callback runs only when the event carries a
                // value, while the bootstrap refresh runs in both cases.
                event.isArchived?.let { archived ->
                    onConfirmArchive(realtimeToken, event.chatId, archived)
                }
                onRefreshBootstrap()
            }

            is RealtimeEvent.MessageNew -> onRefreshBootstrap()
            is RealtimeEvent.MessagesRead -> {
                // The read message ids are forwarded for this chat before the bootstrap refresh is
                // requested.
                onObserveMessageReads(realtimeToken, event.chatId, event.messageIds)
                onRefreshBootstrap()
            }

            is RealtimeEvent.PrivacyUpdated -> {
                // Clear the presence override for the changed user.
                presenceOverridesState.value = presenceOverridesState.value - event.userId
                // Only the changed user is passed here, in contrast to the null used on connect
                // and PresenceRefresh.
                onInvalidatePresence(realtimeToken, event.userId)
                refreshPresence(scope, presenceRevisionState, realtimeClient, presenceOverridesState)
                onInvalidateMessageReads(realtimeToken)
                onRefreshBootstrap()
            }

            is RealtimeEvent.PresenceRefresh -> {
                // Repeats the presence part of the Connected branch: clear all overrides,
                // invalidate presence for no particular user, then refresh.
                presenceOverridesState.value = emptyMap()
                onInvalidatePresence(realtimeToken, null)
                refreshPresence(scope, presenceRevisionState, realtimeClient, presenceOverridesState)
                onRefreshBootstrap()
            }

            is RealtimeEvent.UserOnline -> {
                // Each online event bumps the revision and sets or replaces the user's flag. For
                // example, revision 4 with {u1=false} becomes revision 5 with {u1=true}. Building
                // a new map gives the state a new value instead of mutating the old one.
                presenceRevisionState.value = presenceRevisionState.value + 1L
                presenceOverridesState.value = presenceOverridesState.value + (event.userId to true)
            }

            is RealtimeEvent.UserOffline -> {
                presenceRevisionState.value = presenceRevisionState.value + 1L
                presenceOverridesState.value = presenceOverridesState.value + (event.userId to false)
            }

            // Real-time contact / settings updates
            is RealtimeEvent.WallpapersUpdated -> {
                // Wallpapers are only refreshed; no bootstrap refresh is requested for this event.
                scope.launch { refreshWallpapers(wallpaperController) }
            }

            is RealtimeEvent.AccountPreferencesUpdated -> {
                // The invalidation runs synchronously before the refresh coroutine is launched, so
                // it always precedes that refresh.
                accountRepository.invalidatePolicy()
                scope.launch { refreshPolicy(accountRepository) }
                onRefreshBootstrap()
            }

            is RealtimeEvent.ContactsUpdated -> {
                // The address book and the contacts refresh run in two separate coroutines with no
                // ordering between them. Only the contacts refresh is preceded by an invalidation.
                scope.launch { refreshAddressBook(addressBook) }
                accountRepository.invalidateContacts()
                scope.launch { refreshContacts(accountRepository) }
                onRefreshBootstrap()
            }

            is RealtimeEvent.BlockedUsersUpdated -> {
                // Same invalidate-then-launch order as for account preferences, applied to the
                // blocked list.
                accountRepository.invalidateBlocked()
                scope.launch { refreshBlocked(accountRepository) }
                onRefreshBootstrap()
            }

            // Folder updates
            is RealtimeEvent.FoldersUpdated -> {
                // The folder list is replaced wholesale with the list carried by the event.
                chatFoldersState.value = event.folders
            }

            is RealtimeEvent.KvUpdated -> {
                // Route KV mutations to the draft controller.
                draftController.onRealtimeEvent(
                    namespace = event.namespace,
                    key = event.key,
                    value = event.value,
                    updatedAt = event.updatedAt,
                    deleted = event.deleted,
                )
            }

            // Call signalling and per-chat events are handled by the call and chat controllers.
            else -> Unit
        }
    }
}
