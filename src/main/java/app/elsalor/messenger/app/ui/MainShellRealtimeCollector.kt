/*
 * Applies each incoming realtime event to the main shell's state. Connect, chat-created,
 * chat-updated, disappearing-settings and expiry events request a full bootstrap refresh through
 * the callback. Presence, folder and key-value events instead write the shared Compose states or
 * forward to the draft sync controller. A new message only updates the chat's last-message preview
 * when the chat is already in the session and the message has no iv; otherwise it also requests a
 * refresh. Event types not matched are ignored.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.chat.repository.DraftSyncController
import app.elsalor.messenger.data.realtime.RealtimeEvent

import kotlinx.coroutines.flow.FlowCollector

internal class MainShellRealtimeCollector(
    private val onRefreshBootstrap: () -> Unit,
    private val sessionRef: State<AuthenticatedSession>,
    private val onUpdateChatLastMessage: (String, String, String?, String?, String, String?, String?) -> Unit,
    private val draftController: DraftSyncController,
    private val presenceOverrides: MutableState<Map<String, Boolean>>,
    private val chatFolders: MutableState<List<ChatFolder>>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        when (value) {
            is RealtimeEvent.Connected -> {
                // Presence overrides are dropped on every connect so that online flags from before
                // the reconnect do not linger, and then a refresh is requested.
                presenceOverrides.value = emptyMap()
                onRefreshBootstrap()
            }
            is RealtimeEvent.ChatCreated -> {
                onRefreshBootstrap()
            }
            is RealtimeEvent.ChatUpdated -> {
                onRefreshBootstrap()
            }
            is RealtimeEvent.ChatDisappearingUpdated -> onRefreshBootstrap()
            is RealtimeEvent.MessageExpired -> onRefreshBootstrap()
            is RealtimeEvent.MessageNew -> {
                // A message for a chat not yet in the session's list has no entry to update in
                // place, so it needs a refresh.
                val chatKnown = sessionRef.value.chats.any { it.id == value.chatId }
                if (!chatKnown) {
                    onRefreshBootstrap()
                } else if (value.message.iv != null) {
                    onRefreshBootstrap()
                } else {
                    onUpdateChatLastMessage(
                        value.chatId,
                        value.message.senderId,
                        value.message.text,
                        value.message.iv,
                        value.message.createdAt,
                        value.message.mediaUrl,
                        value.message.mediaType,
                    )
                }
            }

            is RealtimeEvent.UserOnline -> {
                // Assigning a new map rather than mutating the old one makes the State write
                // notify readers. A repeated userId just overwrites its earlier flag.
                presenceOverrides.value = presenceOverrides.value + (value.userId to true)
            }

            is RealtimeEvent.UserOffline -> {
                presenceOverrides.value = presenceOverrides.value + (value.userId to false)
            }

            is RealtimeEvent.FoldersUpdated -> {
                chatFolders.value = value.folders
            }

            is RealtimeEvent.KvUpdated -> draftController.onRealtimeEvent(
                value.namespace,
                value.key,
                value.value,
                value.updatedAt,
                value.deleted,
            )

            else -> Unit
        }
    }
}
