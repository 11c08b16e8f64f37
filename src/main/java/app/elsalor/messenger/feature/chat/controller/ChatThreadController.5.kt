package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.R
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.removeChatMessage
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.toThreadUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Drives one thread's sends and outbox actions, launching the work in the given scope; failures
 * are reported as string resource ids on _operationFailed.
 */
class ChatThreadController(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    /** Локальный исходящий outbox. null — fallback на прямую отправку. */
    private val outbox: ChatOutbox?,
    private val _scheduledThread: MutableStateFlow<ChatThreadUiState>,
    private val _operationFailed: MutableSharedFlow<Int>,
) {

    private companion object

    /**
     * Повторить упавшую отправку через outbox; при ошибке хранилища сообщает об ошибке.
     */
    fun retryOutbox(id: String) {
        scope.launch {
            // With no outbox this does nothing and reports no error.
            runCatching { outbox?.retry(id) }
                .onFailure {
                    // tryEmit never suspends; if the flow cannot take the value at once, it
                    // returns false and the error is dropped.
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
        }
    }

    /**
     * Отменить pending-отправку в outbox; при ошибке хранилища сообщает об ошибке.
     */
    fun cancelOutbox(id: String) {
        scope.launch {
            runCatching { outbox?.cancel(id) }
                .onFailure {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
        }
    }

    /**
     * Отправка обычного сообщения. При наличии outbox — через submitText; иначе local-echo
     * (SENDING) и прямая отправка через репозиторий.
     */
    fun sendMessage(text: String, replyToMessageId: String? = null) {
        // submitText owns the send here; returning avoids a second local echo below.
        if (outbox != null) {
            scope.launch { submitText(text, replyToMessageId, editId = null, scheduledAt = null) }
            return
        }
        // Legacy-путь (нет outbox): local-echo без автоматических повторов.
        val clientMsgId = java.util.UUID.randomUUID().toString()
        // Added before the launch so the message shows at once, before the network call.
        mergeIncomingMessages(
            ChatMessage(
                id = clientMsgId,
                messageId = clientMsgId,
                senderId = "me",
                senderName = "Вы",
                body = text,
                sentAtMillis = System.currentTimeMillis(),
                status = MessageStatus.Sending,
                isMine = true,
                replyToMessageId = replyToMessageId,
            ),
        )
        scope.launch {
            try {
                val sent = repository.sendMessage(
                    threadId = threadId,
                    body = text,
                    clientMsgId = clientMsgId,
                    replyToMessageId = replyToMessageId,
                )
                mergeIncomingMessages(sent.toFeatureMessage())
            } catch (e: Exception) {
                // Убираем local-echo, если отправка не удалась.
                applyMessages(removeChatMessage(currentMessages(), clientMsgId, clientMsgId))
            }
        }
    }

    /** Список отложенных сообщений отдельного thread state. */
    fun refreshScheduled() {
        scope.launch {
            // On failure the scheduled list is left as it was.
            runCatching { repository.listScheduledThread(threadId).map { it.toFeatureMessage() } }
                .onSuccess { list ->
                    _scheduledThread.value = list.toThreadUiState()
                }
            // При ошибке показываем последний сохранённый список (не очищаем).
        }
    }

}
