package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.reconcileChatMessages
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatThreadController(
    val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
) {
    private val journal = ChatSnapshotJournal()
    private val _isLoadingOlder = MutableStateFlow(false)
    internal val _isJumpedMode = MutableStateFlow(false)
    private val _dateJumpMessages = MutableSharedFlow<String>(1)
    private val visibleIncoming = MutableStateFlow<List<String>>(emptyList())
    private var viewportAnchor: String? = null
    internal var hasNewer = false
    private var trimFromStart = false
    private var loadGeneration = 0L
    fun onVisibleMessages(messageIds: List<String>) {
        // Null when nothing is visible.
        viewportAnchor = messageIds.firstOrNull()
        val visible = messageIds.toSet()
        visibleIncoming.value = currentMessages()
            .filter { it.id in visible && !it.isMine && !it.isExpiredNotice }
            .map { it.id }
            .take(200)
    }
    private fun loadAdjacentPage(older: Boolean) {
        // One flag guards both directions, so only one page load runs at a time.
        if (_isLoadingOlder.value || (older && !hasOlder) || (!older && !hasNewer)) return
        // Sending messages are skipped as cursors; with none left, no load starts.
        val cursor = currentMessages().filter { it.status != MessageStatus.Sending }
            .let { if (older) it.firstOrNull() else it.lastOrNull() }?.id ?: return
        // Generation and revision are captured before suspending; the page result is checked
        // against the generation and the revision goes to applySnapshot.
        val generation = loadGeneration
        val baseRevision = journal.revision
        _isLoadingOlder.value = true
        scope.launch {
            try {
                val page = repository.getMessagePage(threadId, 30, before = if (older) cursor else null, after = if (older) null else cursor)
                // A newer load has replaced this one; its result is dropped.
                if (generation != loadGeneration) return@launch
                trimFromStart = !older
                if (older) hasOlder = page.hasOlder else hasNewer = page.hasNewer
                val loaded = page.messages.map { it.toFeatureMessage() }
                // Arguments stay oldest-first: a loaded older page precedes current messages, a
                // newer page follows them.
                val merged = if (older) {
                    reconcileChatMessages(loaded, currentMessages())
                } else {
                    reconcileChatMessages(currentMessages(), loaded)
                }
                applySnapshot(merged, currentPinnedMessages(), baseRevision)
                _isJumpedMode.value = hasNewer
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _dateJumpMessages.emit("Не удалось загрузить историю. Повторите попытку.")
            } finally {
                // Only the current generation clears the flag; a superseded load leaves it to the
                // newer one.
                if (generation == loadGeneration) _isLoadingOlder.value = false
            }
        }
    }
}
