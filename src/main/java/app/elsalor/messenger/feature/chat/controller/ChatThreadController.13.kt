package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.model.Reaction
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.updateChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatThreadController(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val currentUserId: String,
    private val journal: ChatSnapshotJournal
) {

    private var decryptionRevision = 0L

    /**
     * A counter rather than a flag: StateFlow ignores equal values, so each bump is a distinct
     * emission for collectors.
     */
    private val _serviceEventsRevision = MutableStateFlow(0L)

    private val _disabledReactionEmojis = MutableStateFlow<List<String>>(emptyList())

    // Message id -> revision of the decryption started for it; a stale result is dropped.
    private val pendingDecryptions = LinkedHashMap<String, Long>()

    private val confirmedReads = LinkedHashSet<String>()

    /**
     * The extra buffer lets tryEmit return without suspending while up to 8 signals wait for
     * collectors.
     */
    private val _scheduledFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    private val pendingEdits = mutableMapOf<String, PendingEdit>()

    private val pendingDeletes = mutableMapOf<String, PendingDelete>()

    // Applies the new list at once and rolls back to the previous one if saving fails.
    suspend fun setDisabledReactionEmojis(disabledEmojis: List<String>): List<String> {
        val previous = _disabledReactionEmojis.value
        // Duplicates are removed before the optimistic update, e.g. ["a", "b", "a"] becomes ["a",
        // "b"].
        val candidate = disabledEmojis.distinct()
        _disabledReactionEmojis.value = candidate
        try {
            // The repository's returned list replaces the candidate and is also deduplicated.
            val saved = repository.setDisabledReactionEmojis(threadId, candidate).distinct()
            _disabledReactionEmojis.value = saved
            return saved
        } catch (e: Exception) {
            // Restores the list from before this call, then rethrows so the caller sees the
            // failure.
            _disabledReactionEmojis.value = previous
            throw e
        }
    }

    // Folds a realtime event for this thread into the local state.
    private fun handleRealtimeEvent(event: RealtimeEvent) {
        when (event) {
            is RealtimeEvent.WallpapersUpdated -> {
                // Bumps the revision for every thread, with no chat id check.
                _serviceEventsRevision.value += 1
                return
            }

            is RealtimeEvent.ChatUpdated -> {
                // Events for other chats fall out of the when and do nothing.
                if (event.chatId == threadId) {
                    _serviceEventsRevision.value += 1
                    return
                }
            }

            is RealtimeEvent.Connected -> {
                // Reconnected: drop the typing state and reload the thread.
                _serviceEventsRevision.value += 1
                clearTypingUsers()
                reloadAfterReconnect(true)
                return
            }

            is RealtimeEvent.MessageNew -> {
                if (event.chatId == threadId) {
                    val message = event.message
                    // Cleared first so an earlier in-flight decryption of this id cannot overwrite
                    // the copy merged now.
                    pendingDecryptions.remove(message.id)
                    // No iv and no ciphertext means plain text, so it is merged at once without
                    // launching a coroutine.
                    if (message.iv == null && message.encryptedText == null) {
                        mergeIncomingMessages(toFeatureMessage(message))
                        return
                    }
                    // Each encrypted message gets a fresh, ever-increasing ticket, so a newer
                    // event for the same id replaces the older one and the older decryption's
                    // result is dropped when it finishes.
                    val ticket = ++decryptionRevision
                    pendingDecryptions[message.id] = ticket
                    // The map keeps insertion order, so the first key is the oldest pending
                    // decryption. Evicting it makes its later result fail the ticket check, and
                    // the reload brings that message back instead.
                    if (pendingDecryptions.size > 200) {
                        // Keep the pending set bounded and reload instead.
                        pendingDecryptions.remove(pendingDecryptions.keys.first())
                        reloadAfterReconnect(false)
                    }
                    scope.launch {
                        val featureMessage = toFeatureMessage(
                            message = message,
                            repository = repository
                        )
                        // Checked after the suspending decryption: if an edit, delete, expiry,
                        // newer copy or the size cap removed or replaced the entry, the result is
                        // discarded.
                        if (pendingDecryptions[message.id] == ticket) {
                            pendingDecryptions.remove(message.id)
                            mergeIncomingMessages(featureMessage)
                        }
                    }
                    return
                }
            }

            is RealtimeEvent.PrivacyUpdated -> {
                // Applies to every thread; there is no chat id check.
                reloadAfterReconnect(true)
                return
            }

            is RealtimeEvent.MessagesRead -> {
                if (event.chatId == threadId) {
                    confirmedReads += event.messageIds
                    // Keeps at most 1,000 ids, evicting the oldest first. Re-adding an id already
                    // present does not move it.
                    while (confirmedReads.size > 1_000) {
                        confirmedReads.remove(confirmedReads.first())
                    }
                    // The journal snapshot and the live list are updated separately, so both carry
                    // the read status.
                    journal.record { current ->
                        current.map { message ->
                            if (message.id in event.messageIds) {
                                message.copy(serverStatus = MessageStatus.Read)
                            } else message
                        }
                    }
                    updateMessageStatuses(event.messageIds, MessageStatus.Read)
                    return
                }
            }

            is RealtimeEvent.MessageEdited -> {
                if (event.chatId == threadId) {
                    pendingDecryptions.remove(event.messageId)
                    // The server's edit supersedes any local edit still waiting for this message.
                    pendingEdits.remove(event.messageId)
                    // A non-null iv marks an encrypted edit whose text cannot be applied directly.
                    if (event.iv != null) {
                        // Encrypted edits are picked up by reloading.
                        reloadAfterReconnect(false)
                    } else {
                        updateMessageText(event.messageId, event.text, isEdited = true)
                    }
                    return
                }
            }

            is RealtimeEvent.MessageDeleted -> {
                if (event.chatId == threadId) {
                    pendingDecryptions.remove(event.messageId)
                    pendingEdits.remove(event.messageId)
                    pendingDeletes.remove(event.messageId)
                    removeMessage(event.messageId)
                    return
                }
            }

            is RealtimeEvent.MessageExpired -> {
                // The expired message becomes a tombstone and leaves the pinned list.
                if (event.chatId == threadId) {
                    pendingDecryptions.remove(event.messageId)
                    journal.record { current ->
                        current.map { message ->
                            if (message.id == event.messageId) message.toExpiredTombstone() else message
                        }
                    }
                    // Already-expired notices are left as they are, so a repeated expiry event
                    // does not rebuild a tombstone.
                    val stripped = updateChatMessage(currentMessages(), event.messageId) { message ->
                        if (message.isExpiredNotice) message else message.toExpiredTombstone()
                    }
                    // An expired message must not stay visible through the pinned list.
                    val pinnedRemoved = currentPinnedMessages().filter { it.id != event.messageId }
                    applyMessages(stripped, pinnedRemoved)
                    return
                }
            }

            is RealtimeEvent.ReactionUpdated -> {
                if (event.chatId == threadId) {
                    // The event carries the full reaction set, which replaces the message's
                    // reactions rather than merging into them.
                    val reactions = event.reactions.map {
                        Reaction(
                            emoji = it.emoji,
                            count = it.count,
                            userIds = it.userIds
                        )
                    }
                    journal.record { current ->
                        updateChatMessage(current, event.messageId) { msg ->
                            msg.copy(reactions = reactions)
                        }
                    }
                    val updated = updateChatMessage(currentMessages(), event.messageId) { msg ->
                        msg.copy(reactions = reactions)
                    }
                    applyMessages(updated)
                    return
                }
            }

            is RealtimeEvent.PollUpdated -> {
                if (event.chatId == threadId) {
                    journal.record { current ->
                        updateChatMessage(current, event.messageId) { msg ->
                            msg.copy(poll = event.poll)
                        }
                    }
                    val updated = updateChatMessage(currentMessages(), event.messageId) { msg ->
                        msg.copy(poll = event.poll)
                    }
                    applyMessages(updated)
                    return
                }
            }

            is RealtimeEvent.ChannelPostCommentsUpdated -> {
                if (event.chatId == threadId) {
                    journal.record { current ->
                        updateChatMessage(current, event.postMessageId) { msg ->
                            msg.copy(commentCount = event.commentCount)
                        }
                    }
                    val updated = updateChatMessage(currentMessages(), event.postMessageId) { msg ->
                        msg.copy(commentCount = event.commentCount)
                    }
                    applyMessages(updated)
                    return
                }
            }

            is RealtimeEvent.TypingStart -> {
                // The user's own typing events are ignored.
                if (event.chatId == threadId && event.userId != currentUserId) {
                    upsertTypingUser(event.userId, event.userName)
                    return
                }
            }

            is RealtimeEvent.TypingStop -> {
                if (event.chatId == threadId && event.userId != currentUserId) {
                    removeTypingUser(event.userId)
                    return
                }
            }

            is RealtimeEvent.ScheduledUpdated -> {
                if (event.chatId == threadId) {
                    refreshScheduled()
                    return
                }
            }

            is RealtimeEvent.ScheduledSent -> {
                if (event.chatId == threadId) {
                    refreshScheduled()
                    return
                }
            }

            is RealtimeEvent.ScheduledFailed -> {
                // Reload the queue and let the screen report the failure.
                if (event.chatId == threadId) {
                    refreshScheduled()
                    // tryEmit never suspends event handling; once the buffer is full, the signal
                    // is dropped.
                    _scheduledFailures.tryEmit(Unit)
                    return
                }
            }

            // Not relevant to a single thread.
            is RealtimeEvent.ChatCreated,
            is RealtimeEvent.ChatDisappearingUpdated,
            is RealtimeEvent.CallAnswered,
            is RealtimeEvent.CallError,
            is RealtimeEvent.CallEnded,
            is RealtimeEvent.CallIncoming,
            is RealtimeEvent.CallRejected,
            is RealtimeEvent.CallSession,
            is RealtimeEvent.CallHistoryUpdated,
            is RealtimeEvent.UserOnline,
            is RealtimeEvent.UserOffline,
            is RealtimeEvent.AccountPreferencesUpdated,
            is RealtimeEvent.ContactsUpdated,
            is RealtimeEvent.BlockedUsersUpdated,
            is RealtimeEvent.PresenceRefresh,
            is RealtimeEvent.GroupCallPresence,
            is RealtimeEvent.GroupCallStarted,
            is RealtimeEvent.GroupCallParticipantJoined,
            is RealtimeEvent.GroupCallParticipantLeft,
            is RealtimeEvent.GroupCallEnded,
            is RealtimeEvent.FoldersUpdated,
            is RealtimeEvent.KvUpdated -> Unit
        }
    }

}
