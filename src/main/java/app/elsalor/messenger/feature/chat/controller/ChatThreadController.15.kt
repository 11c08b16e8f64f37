package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.AttachmentSelection
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.updateChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatThreadController(
    private val threadId: String,
    private val scope: CoroutineScope,
    private val emitTypingStop: ((String) -> Unit)?,
    private val remoteTypingExpiryDelayMs: Long,
) {
    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    private val journal = ChatSnapshotJournal()
    private val pendingPinnedStates = mutableMapOf<String, Boolean>()
    /**
     * Insertion order keeps names in the order users started typing; updating a present user keeps
     * their position.
     */
    private val remoteTypingUsers = LinkedHashMap<String, String>()
    private val remoteTypingExpiryJobs = mutableMapOf<String, Job>()
    private var localTypingActive = false
    private var localTypingStopJob: Job? = null

    private fun setPinnedLocally(messageId: String, isPinned: Boolean) {
        journal.record { list ->
            list.updateChatMessage(messageId) { it.copy(isPinned = isPinned) }
        }
        val messages = currentMessages().updateChatMessage(messageId) { message -> message.copy(isPinned = isPinned) }
        // Null when the id is absent; the message is then only dropped from the pinned list.
        val message = messages.firstOrNull { it.id == messageId }
        val pinnedMessages = if (isPinned && message != null) {
            // The old entry is removed first so the message appears once, as its updated copy.
            currentPinnedMessages().filterNot { it.id == messageId } + message.copy(isPinned = true)
        } else {
            currentPinnedMessages().filterNot { it.id == messageId }
        }
        applyMessages(messages, pinnedMessages)
    }

    // Merges the known pinned messages with pinned ones from the timeline and the incoming batch;
    // an unpinned incoming message is dropped only while a local unpin is pending.
    private fun reconcilePinnedMessages(
        current: List<ChatMessage>,
        timeline: List<ChatMessage>,
        incoming: List<ChatMessage>,
    ): List<ChatMessage> {
        // Later sources overwrite earlier ones for the same id, so the incoming batch wins over
        // the timeline and the current list.
        val pinnedById = current.associateBy { it.id }.toMutableMap()
        for (message in timeline.filter { it.isPinned }) {
            pinnedById[message.id] = message
        }
        for (message in incoming) {
            if (message.isPinned) {
                pinnedById[message.id] = message
                continue
            }
            if (pendingPinnedStates[message.id] == false) {
                pinnedById.remove(message.id)
            }
        }
        return pinnedById.values.sortedByDescending { it.createdAtEpochMillis }
    }

    // A status only moves forward: the higher-ranked of the current and new status wins.
    private fun updateMessageStatuses(messageIds: List<String>, status: MessageStatus) {
        if (messageIds.isEmpty()) return
        val ids = messageIds.toSet()
        val updated = currentMessages().map { message ->
            if (message.id in ids) {
                // A late update cannot move a status back; for example, Read stays Read when
                // Delivered arrives.
                message.copy(status = maxOf(message.status, status, compareBy<MessageStatus> { it.rank }))
            } else {
                message
            }
        }
        applyMessages(updated)
    }

    private fun upsertTypingUser(userId: String, userName: String) {
        remoteTypingUsers[userId] = userName
        publishTypingUsers()
        // Cancelling the previous expiry makes a repeated typing event restart the timer;
        // otherwise the older job would remove the user early.
        remoteTypingExpiryJobs.remove(userId)?.cancel()
        remoteTypingExpiryJobs[userId] = scope.launch {
            delay(remoteTypingExpiryDelayMs)
            removeTypingUser(userId)
        }
    }

    private fun removeTypingUser(userId: String) {
        // When reached from the expiry job, this cancels that running job itself; the rest still
        // runs because nothing below suspends.
        remoteTypingExpiryJobs.remove(userId)?.cancel()
        // Publishes only when a user was actually removed.
        if (remoteTypingUsers.remove(userId) != null) {
            publishTypingUsers()
        }
    }

    private fun clearTypingUsers() {
        for (job in remoteTypingExpiryJobs.values) {
            job.cancel()
        }
        remoteTypingExpiryJobs.clear()
        remoteTypingUsers.clear()
        publishTypingUsers()
    }

    private fun publishTypingUsers() {
        _typingUsers.value = remoteTypingUsers.values.toList()
    }

    private fun stopLocalTyping() {
        localTypingStopJob?.cancel()
        localTypingStopJob = null
        // The stop event is sent once per active period, and only if a callback was given.
        if (localTypingActive) {
            emitTypingStop?.invoke(threadId)
            localTypingActive = false
        }
    }

    /**
     * maxOf in updateMessageStatuses uses this order.
     */
    private val MessageStatus.rank: Int
        get() = when (this) {
            MessageStatus.Sending -> 0
            MessageStatus.Sent -> 1
            MessageStatus.Delivered -> 2
            MessageStatus.Read -> 3
        }

    private companion object

    private data class PendingDelete(
        val message: ChatMessage,
    )

    private data class PendingEdit(
        val originalText: String,
        val wasEdited: Boolean,
    )

    private data class UploadSpec(
        val attachment: AttachmentSelection,
        val caption: String?,
        val replyToMessageId: String?,
        val isRoundVideo: Boolean,
    )
}
