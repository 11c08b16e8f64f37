package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatThreadController(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val _uiState: MutableStateFlow<ChatThreadUiState>,
    private val _isJumpedMode: MutableStateFlow<Boolean>,
    private val _pendingJumpScrollMessageId: MutableStateFlow<String?>,
    private val _dateJumpMessages: MutableSharedFlow<String>,
    private val journal: ChatSnapshotJournal,
) {
    private var loadGeneration: Long = 0
    private var loadJob: Job? = null
    private var hasNewer: Boolean = false
    private var trimFromStart: Boolean = true

    private companion object

    // region Windowed loading
    fun loadMessages() {
        val (generation, localRevision) = beginLoad()
        _uiState.value = ChatThreadUiState.Loading
        _isJumpedMode.value = false
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(threadId)
                val messages = page.messages.map { it.toFeatureMessage() }
                // Pinned messages are optional: on failure fall back to the pinned ones in the page.
                val pinnedResult = runCatching { repository.getPinnedMessages(threadId).map { it.toFeatureMessage() } }
                val pinnedMessages = pinnedResult.getOrNull() ?: messages.filter { it.isPinned }
                // If another load has started since this one, its generation no longer matches and
                // this page is dropped, so a slow older request cannot overwrite newer results.
                if (generation != loadGeneration) return@launch
                setHasOlder(page.hasOlder)
                hasNewer = page.hasNewer
                trimFromStart = true
                applySnapshot(
                    messages,
                    pinnedMessages,
                    localRevision,
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown before the general catch so a cancelled load ends
                // quietly instead of being shown as a load error.
                throw exception
            } catch (exception: Exception) {
                // A superseded load's failure is ignored so it cannot replace the state of the
                // load that replaced it.
                if (generation != loadGeneration) return@launch
                _uiState.value = ChatThreadUiState.Error(
                    title = "Не удалось загрузить сообщения",
                    message = exception.message?.takeIf(String::isNotBlank)
                        ?: "Проверьте подключение и попробуйте снова."
                )
            }
        }
    }

    fun jumpToDate(timestampMs: Long) {
        val (generation, localRevision) = beginLoad()
        // The current state is captured before switching to Loading so an empty page or a failure
        // can put it back.
        val previousState = _uiState.value
        val previousJumpedMode = _isJumpedMode.value
        val previousPendingScrollId = _pendingJumpScrollMessageId.value
        _uiState.value = ChatThreadUiState.Loading
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(threadId, aroundTimestampMs = timestampMs)
                if (generation != loadGeneration) return@launch
                if (page.messages.isEmpty()) {
                    // Nothing at that date: go back to what was shown before the jump.
                    _uiState.value = previousState
                    _isJumpedMode.value = previousJumpedMode
                    _pendingJumpScrollMessageId.value = previousPendingScrollId
                    return@launch
                }
                _isJumpedMode.value = true
                setHasOlder(page.hasOlder)
                hasNewer = page.hasNewer
                trimFromStart = true
                val messages = page.messages.map { it.toFeatureMessage() }
                applySnapshot(
                    messages,
                    currentPinnedMessages(),
                    localRevision,
                )
                // The page is non-empty here, so first() cannot throw; the view is asked to scroll
                // to the earliest message of the page.
                _pendingJumpScrollMessageId.value = messages.first().id
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (generation != loadGeneration) return@launch
                _uiState.value = previousState
                _isJumpedMode.value = previousJumpedMode
                _pendingJumpScrollMessageId.value = previousPendingScrollId
            }
        }
    }

    fun jumpToLatest() {
        // Reloading the newest page also leaves jumped mode, because loadMessages resets it.
        loadMessages()
    }

    fun consumeJumpScrollRequest() {
        // Clearing the request keeps the same scroll from running again.
        _pendingJumpScrollMessageId.value = null
    }

    fun jumpToMessage(messageId: String) {
        // A message already in the loaded window needs no request, only a scroll.
        val alreadyLoaded = currentMessages().any { it.id == messageId }
        if (alreadyLoaded) {
            _pendingJumpScrollMessageId.value = messageId
            return
        }
        val (generation, localRevision) = beginLoad()
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(
                    threadId = threadId,
                    anchorMessageId = messageId,
                )
                if (generation != loadGeneration) return@launch
                // A message the journal marks as deleted counts as unavailable even if the server
                // still returns it.
                if (page.messages.any { it.id == messageId } && !journal.isDeleted(messageId)) {
                    _isJumpedMode.value = true
                    setHasOlder(page.hasOlder)
                    hasNewer = page.hasNewer
                    trimFromStart = true
                    val merged = page.messages.map { it.toFeatureMessage() }
                    applySnapshot(
                        merged,
                        currentPinnedMessages(),
                        localRevision,
                    )
                    _pendingJumpScrollMessageId.value = messageId
                } else {
                    _dateJumpMessages.emit("Сообщение недоступно.")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (generation != loadGeneration) return@launch
                // Loading was never shown for this jump, so a failure only emits a message and
                // leaves the current state as it was.
                _dateJumpMessages.emit("Сообщение недоступно. Повторите попытку.")
            }
        }
    }
    // endregion

    // region Pagination
    fun loadOlderMessages() = loadAdjacentPage(older = true)

    fun loadNewerMessages() = loadAdjacentPage(older = false)
    // endregion
}
