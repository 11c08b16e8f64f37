package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.Reaction
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.updateChatMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatThreadController internal constructor(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val currentUserId: String?,
    private val _disabledReactionEmojis: MutableStateFlow<List<String>>,
    private val journal: ChatSnapshotJournal,
) {

    private val pendingDeletes = mutableMapOf<String, PendingDelete>()

    private val pendingPinnedStates = mutableMapOf<String, Boolean>()

    private val pendingEdits = mutableMapOf<String, PendingEdit>()

    fun editMessage(
        messageId: String,
        newText: String,
    ) {
        val normalizedText = newText.trim()
        if (normalizedText.isEmpty()) return
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        // Keep the pre-edit text and edited flag so a failed request can put both back.
        pendingEdits[messageId] = PendingEdit(message.text, message.isEdited)
        updateMessageText(messageId, normalizedText, isEdited = true)
        scope.launch {
            try {
                val updated = toFeatureMessage(repository.editMessage(messageId, normalizedText))
                // A missing entry means deleteMessage dropped this edit or another response for
                // this message already took it, so this result must not overwrite the current
                // text.
                if (pendingEdits.remove(messageId) == null) return@launch
                // Blank server text falls back to the text the user submitted.
                updateMessageText(messageId, updated.text.ifBlank { normalizedText }, isEdited = true)
            } catch (_: Exception) {
                val edit = pendingEdits.remove(messageId) ?: return@launch
                updateMessageText(messageId, edit.originalText, edit.wasEdited)
            }
        }
    }

    fun deleteMessage(messageId: String) {
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        pendingDeletes[messageId] = PendingDelete(message)
        // Drop any pending edit so a late edit response cannot write text for a removed message.
        pendingEdits.remove(messageId)
        removeMessage(messageId)
        scope.launch {
            try {
                repository.deleteMessage(messageId)
                pendingDeletes.remove(messageId)
            } catch (_: Exception) {
                // Restore only while this delete is still pending.
                if (pendingDeletes.remove(messageId) == null) return@launch
                journal.restore(messageId)
                mergeIncomingMessages(message)
            }
        }
    }

    fun setMessagePinned(messageId: String, isPinned: Boolean) {
        // Both lists are captured before the change; a failure puts them back exactly as captured.
        val previousMessages = currentMessages()
        val previousPinnedMessages = currentPinnedMessages()
        pendingPinnedStates[messageId] = isPinned
        setPinnedLocally(messageId, isPinned)
        scope.launch {
            try {
                val message = toFeatureMessage(repository.setMessagePinned(messageId, isPinned))
                pendingPinnedStates.remove(messageId)
                mergeIncomingMessages(message)
            } catch (_: Exception) {
                pendingPinnedStates.remove(messageId)
                applyMessages(previousMessages, previousPinnedMessages)
            }
        }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        if (_disabledReactionEmojis.value.contains(emoji)) return
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        // Without a user id, the reaction is recorded under an empty id.
        val userId = currentUserId.orEmpty()
        val reactions = message.reactions.toMutableList()
        val existingIndex = reactions.indexOfFirst { it.emoji == emoji }
        if (existingIndex != -1) {
            val existing = reactions[existingIndex]
            val reactors = existing.userIds.toMutableList()
            // Toggling off: two reactors [a, b] with count 2 become [b] with count 1 when a
            // toggles, and the entry goes away when the last reactor leaves.
            if (reactors.contains(userId)) {
                reactors.remove(userId)
                if (reactors.isEmpty()) {
                    reactions.removeAt(existingIndex)
                } else {
                    reactions[existingIndex] = existing.copy(
                        count = existing.count - 1,
                        userIds = reactors,
                    )
                }
            } else {
                reactors.add(userId)
                reactions[existingIndex] = existing.copy(
                    count = existing.count + 1,
                    userIds = reactors,
                )
            }
        } else {
            reactions.add(Reaction(emoji = emoji, count = 1, userIds = listOf(userId)))
        }
        // Update applies to the latest list so other changes made meanwhile are kept.
        applyMessages(
            updateChatMessage(currentMessages(), messageId) {
                it.copy(reactions = reactions)
            },
        )
        scope.launch {
            try {
                repository.toggleReaction(messageId, emoji)
            } catch (_: Exception) {
                applyMessages(
                    updateChatMessage(currentMessages(), messageId) {
                        // Failure restores the reactions as they were before the toggle.
                        it.copy(reactions = message.reactions)
                    },
                )
            }
        }
    }

    fun createPoll(question: String, options: List<String>, allowsMultiple: Boolean, isAnonymous: Boolean) {
        // One request id per call, sent with the create request.
        val clientRequestId = UUID.randomUUID().toString()
        scope.launch {
            try {
                val message = toFeatureMessage(repository.createPoll(threadId, question, options, allowsMultiple, isAnonymous, clientRequestId))
                mergeIncomingMessages(message)
            } catch (_: Exception) {
            }
        }
    }
}
