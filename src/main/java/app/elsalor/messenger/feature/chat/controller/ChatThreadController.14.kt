package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.common.time.ServerClock
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.reconcileChatMessages
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.toThreadUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ChatThreadController(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val onOutgoingReadsObserved: ((List<String>) -> Unit)?,
) {
    private val _uiState = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    private val journal = ChatSnapshotJournal()
    private var loadJob: Job? = null
    /**
     * Incremented by each load. A finished load applies its result only if its generation still
     * matches.
     */
    private var loadGeneration = 0L
    private var trimFromStart = false
    private var lastMessages: List<ChatMessage> = emptyList()
    private var lastPins: List<ChatMessage> = emptyList()
    private val confirmedReads = linkedSetOf<String>()
    private val acknowledgedVisible = linkedSetOf<String>()
    private var receiptPolicyRefreshPending = false
    private var hasNewer = false
    private var viewportAnchor: String? = null
    private val _isJumpedMode = MutableStateFlow(false)
    private val _isLoadingOlder = MutableStateFlow(false)
    private val visibleIncoming = MutableStateFlow<List<String>>(emptyList())

    private fun reloadAfterReconnect(resetReceiptState: Boolean) {
        if (resetReceiptState) {
            confirmedReads.clear()
            receiptPolicyRefreshPending = true
        }
        // In jumped mode, reload around the viewport anchor; otherwise load the newest page.
        val reloadAnchor = _isJumpedMode.value
        // With no recorded viewport anchor, the first loaded message is used as the anchor. A null
        // anchor requests the newest page.
        val anchor = if (reloadAnchor) (viewportAnchor ?: lastMessages.firstOrNull()?.id) else null
        val (generation, baseRevision) = beginLoad()
        // Cleared so that the re-emitted visible ids below count as unacknowledged again.
        acknowledgedVisible.clear()
        // Re-emit the visible incoming ids so they are acknowledged again.
        val visible = visibleIncoming.value
        // Clearing the list first makes the StateFlow emit when the same ids are restored, because
        // assigning an equal value alone would not emit.
        visibleIncoming.value = emptyList()
        visibleIncoming.value = visible
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(
                    threadId = threadId,
                    aroundMessageId = anchor,
                )
                val messages = page.messages.map { it.toFeatureMessage() }
                // Fall back to the page's pinned messages when the pins request fails.
                val pins = runCatching { repository.getPinnedMessages(threadId).map { it.toFeatureMessage() } }
                    .getOrElse { messages.filter { message -> message.isPinned } }
                // Drop the result if a newer load has started.
                if (generation != loadGeneration) return@launch
                setHasOlder(page.hasOlder)
                hasNewer = page.hasNewer
                // A reload keeps the newest end, so any overflow beyond the cap drops the oldest
                // messages.
                trimFromStart = true
                applySnapshot(messages, pins, baseRevision, preserveReadState = !resetReceiptState)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that a superseded or cancelled load still ends its
                // coroutine instead of being swallowed by the catch below.
                throw cancellation
            } catch (ignored: Exception) {
                // Load failures are ignored.
            }
        }
    }

    private fun previousMessages(
        preserveReadState: Boolean,
        current: List<ChatMessage>,
    ): List<ChatMessage> {
        // Read marks survive only when the caller asks to keep them and no receipt-policy refresh
        // is pending.
        if (preserveReadState && !receiptPolicyRefreshPending) return current
        // Clear local Read marks so the fresh snapshot decides them again.
        return current.map { message ->
            if (message.status == MessageStatus.Read) message.copy(status = MessageStatus.Sent)
            else message
        }
    }

    private fun applySnapshot(
        messages: List<ChatMessage>,
        pins: List<ChatMessage>,
        baseRevision: Long,
        preserveReadState: Boolean = true,
    ) {
        val replayed = journal.replay(
            incoming = messages,
            baseRevision = baseRevision,
            previous = previousMessages(preserveReadState, lastMessages),
        )
        val replayedPins = journal.replay(
            incoming = pins,
            baseRevision = baseRevision,
            previous = previousMessages(preserveReadState, lastPins),
        ).filter { it.isPinned }
        applyMessages(replayed, replayedPins)
        // Checkpointed only after both lists are applied, so the next replay starts from this
        // snapshot.
        journal.checkpoint()
        receiptPolicyRefreshPending = false
        // Reads were withheld while the refresh was pending; publish them now.
        publishOutgoingReads()
    }

    private fun publishOutgoingReads() {
        if (receiptPolicyRefreshPending) return
        onOutgoingReadsObserved?.invoke(
            lastMessages.filter { it.isMine && it.status == MessageStatus.Read }.map { it.id },
        )
    }

    private fun currentMessages(): List<ChatMessage> = lastMessages

    private fun currentPinnedMessages(): List<ChatMessage> = lastPins

    private fun mergeIncomingMessages(vararg incoming: ChatMessage) {
        // Ids the journal marks deleted are skipped, so a late arrival cannot bring a deleted
        // message back.
        val items = incoming.filter { !journal.isDeleted(it.id) }.map { message ->
            val existing = lastMessages.firstOrNull { it.id == message.id }
            // Keep the text and edited flag of a message that is already known as edited.
            if (existing != null && existing.isEdited && !message.isEdited) {
                message.copy(text = existing.text, isEdited = true)
            } else {
                message
            }
        }
        // In jumped mode, arrivals outside the loaded window are deferred by setting
        // hasNewer; messages already in the window are merged.
        if (_isJumpedMode.value &&
            items.none { item -> lastMessages.any { it.id == item.id } }
        ) {
            hasNewer = true
            return
        }
        // Recording the merge lets a later snapshot replay reapply it on top of older server data.
        journal.record { current -> current.reconcileChatMessages(items) }
        val merged = lastMessages.reconcileChatMessages(items)
        applyMessages(merged, reconcilePinnedMessages(lastPins, merged, incoming.asList()))
    }

    private fun applyMessages(
        messages: List<ChatMessage>,
        pinnedMessages: List<ChatMessage> = lastPins,
    ) {
        // With 320 messages and a cap of 300, trimming from the start keeps the last 300 and marks
        // older history available. Otherwise the first 300 are kept and the controller switches to
        // jumped mode with newer messages pending.
        val trimmed = (if (messages.size > MAX_MESSAGES) {
            // Trim to the cap and flag the dropped side as older or newer.
            if (trimFromStart) setHasOlder(true) else { hasNewer = true; _isJumpedMode.value = true }
            if (trimFromStart) {
                messages.takeLast(MAX_MESSAGES)
            } else {
                messages.take(MAX_MESSAGES)
            }
        } else {
            messages
        }).map { message ->
            if (message.id in confirmedReads) message.copy(status = MessageStatus.Read)
            else message
        }
        // Replace expired messages with content-free tombstones.
        val swept = trimmed.map { message ->
            if (isExpired(message) && !message.isExpiredNotice) toExpiredTombstone(message) else message
        }
        // Only checkpoint the journal while no load is in flight.
        if ((loadJob?.isActive != true) && !_isLoadingOlder.value) journal.checkpoint()
        lastMessages = swept
        publishOutgoingReads()
        // Drop expired and duplicate pins.
        val retainedPins = pinnedMessages.filterNot(::isExpired).distinctBy { it.id }
        lastPins = retainedPins
        val state = swept.toThreadUiState()
        // Pins are attached only to the Content state. Other states are published unchanged.
        _uiState.value = if (state is ChatThreadUiState.Content) {
            state.copy(
                pins = retainedPins.sortedByDescending { it.createdMillis },
            )
        } else {
            state
        }
    }

    /** Whether the message has reached its server-authored deletion point. */
    private fun isExpired(message: ChatMessage): Boolean =
        message.expiresAt?.let { it <= ServerClock.nowMillis() } == true

    /**
     * Replace an expired message with a tombstone that keeps its id but drops its content.
     */
    private fun toExpiredTombstone(message: ChatMessage): ChatMessage =
        message.copy(
            text = "",
            replyToId = null,
            replyPreview = null,
            forwardedFrom = null,
            mediaUrl = null,
            attachments = emptyList(),
            linkPreview = null,
            quotedText = null,
            caption = null,
            isExpiredNotice = true,
        )

    private fun pruneExpiredMessages() {
        // Existing tombstones are excluded so that messages already swept do not trigger another
        // apply.
        val messagesExpired = lastMessages.any { isExpired(it) && !it.isExpiredNotice }
        val pinsExpired = lastPins.any(::isExpired)
        if (!messagesExpired && !pinsExpired) return
        applyMessages(lastMessages, lastPins)
    }

    private companion object {
        private const val MAX_MESSAGES = 300
    }
}
