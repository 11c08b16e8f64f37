package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.feature.chat.AttachmentSelection
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.updateChatMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatThreadController(
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val threadId: String,
    private val currentUserName: String,
    private val emitTypingStart: ((String, String) -> Unit)? = null,
    private val localTypingStopDelayMs: Long,
) {
    private var localTypingStopJob: Job? = null
    private var localTypingActive = false






    fun shareLocation(lat: Double, lng: Double, label: String? = null) {
        val clientRequestId = UUID.randomUUID().toString()
        scope.launch {
            try {
                val message = repository.shareLocation(
                    threadId,
                    lat,
                    lng,
                    label,
                    clientRequestId,
                )
                val chatMessage = message.toFeatureMessage()
                mergeIncomingMessages(chatMessage)
            } catch (e: Exception) {
                // A failed share leaves the chat unchanged.
            }
        }
    }

    fun votePoll(pollId: String, optionIds: List<String>) {
        val originalMessage = currentMessages().firstOrNull { it.poll?.id == pollId } ?: return
        val messageId = originalMessage.id
        val currentPoll = originalMessage.poll ?: return
        // Votes on a closed poll are dropped before any optimistic change is shown.
        if (currentPoll.isClosed) return

        val selected = optionIds.toSet()
        // The poll is updated locally before the server answers. currentPoll holds the pre-vote
        // state so a failure can restore it.
        val optimisticPoll = currentPoll.copy(
            myVotes = optionIds,
            options = currentPoll.options.map { option ->
                val wasSelected = option.id in currentPoll.myVotes
                val isSelected = option.id in selected
                // Each option moves by at most one vote: +1 if newly chosen, -1 if deselected, 0
                // if unchanged. For example, an option at 5 that was in myVotes but is not in
                // optionIds shows 4.
                val delta = when {
                    !wasSelected && isSelected -> 1
                    wasSelected && !isSelected -> -1
                    else -> 0
                }
                // The floor of 0 keeps a stale local count from going negative when a vote is
                // removed.
                option.copy(voteCount = (option.voteCount + delta).coerceAtLeast(0))
            }
        )
        applyMessages(updateChatMessage(currentMessages(), messageId) { message ->
            message.copy(poll = optimisticPoll)
        })

        scope.launch {
            try {
                val confirmedPoll = repository.votePoll(pollId, optionIds)
                // The message list is read again after the await, so other changes made in the
                // meantime are kept and only this poll is replaced.
                applyMessages(updateChatMessage(currentMessages(), messageId) { message ->
                    message.copy(poll = confirmedPoll)
                })
            } catch (e: Exception) {
                // Roll back to the poll as it was before the optimistic update.
                applyMessages(updateChatMessage(currentMessages(), messageId) { message ->
                    message.copy(poll = currentPoll)
                })
            }
        }
    }

    fun closePoll(pollId: String) {
        val messageId = currentMessages().firstOrNull { it.poll?.id == pollId }?.id ?: return
        scope.launch {
            try {
                val closedPoll = repository.closePoll(pollId)
                applyMessages(updateChatMessage(currentMessages(), messageId) { message ->
                    message.copy(poll = closedPoll)
                })
            } catch (e: Exception) {
                // A failed close leaves the poll unchanged.
            }
        }
    }

    fun onComposerTextChanged(text: String) {
        // Clearing the composer ends typing at once instead of waiting for the timer.
        if (text.isBlank()) {
            stopLocalTyping()
            return
        }

        // Typing start is emitted once per burst, not on every keystroke.
        if (!localTypingActive) {
            emitTypingStart?.invoke(threadId, currentUserName)
            localTypingActive = true
        }

        // Each change restarts the timer, so typing stops localTypingStopDelayMs after the last
        // edit.
        localTypingStopJob?.cancel()
        localTypingStopJob = scope.launch {
            delay(localTypingStopDelayMs)
            stopLocalTyping()
        }
    }

    fun sendAttachment(
        localUri: Uri,
        mimeType: String,
        caption: String?,
        isRoundVideo: Boolean = false,
    ) {
        // A Uri without a path segment falls back to the name "attachment".
        sendAttachment(
            attachment = AttachmentSelection(
                localUri,
                mimeType,
                localUri.lastPathSegment ?: "attachment",
            ),
            caption = caption,
            isRoundVideo = isRoundVideo,
        )
    }

    fun sendVoiceMessage(uri: Uri) {
        sendAttachment(localUri = uri, mimeType = "audio/mp4", caption = null)
    }

    fun sendRoundVideo(uri: Uri) {
        sendAttachment(localUri = uri, mimeType = "video/mp4", caption = null, isRoundVideo = true)
    }

}
