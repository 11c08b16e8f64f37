/*
 * Keeps the state of one chat thread for the screen and turns user actions and realtime events
 * into updates of that state. Every full load goes through beginLoad, which raises loadGeneration
 * so a late result from a replaced load is dropped. applySnapshot then gives the page and the
 * journal revision taken at load start to ChatSnapshotJournal.replay. Local edits, deletes, pins
 * and realtime changes are written both into the journal with record and into the live list with
 * applyMessages. applyMessages is the only place that assigns lastMessages and lastPins: it caps
 * the window, applies confirmed reads, turns expired messages into tombstones and publishes
 * outgoing reads. Sends use ChatOutbox when one is given; without it, an optimistic Sending
 * message is merged first and then replaced or removed when the repository call ends.
 */
package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.common.time.ServerClock
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.remote.AttachmentTooLargeException
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.chat.AttachmentSelection
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.R
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.model.Reaction
import app.elsalor.messenger.feature.chat.reconcileChatMessages
import app.elsalor.messenger.feature.chat.removeChatMessage
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.toThreadUiState
import app.elsalor.messenger.feature.chat.updateChatMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The nullable constructor inputs switch features off when absent. Without realtimeEvents no
 * events are folded in. Without outbox every send takes the direct repository path with an
 * optimistic message. The typing and read callbacks are only invoked when set. The default
 * outboxDestination is built from threadId and null. The two delays are in milliseconds: 2000
 * before a local typing-stop and 4000 before a remote typist is dropped.
 */
class ChatThreadController internal constructor(
    internal val threadId: String,
    internal val repository: ChatRepository,
    private val scope: CoroutineScope,
    realtimeEvents: SharedFlow<RealtimeEvent>? = null,
    private val currentUserId: String? = null,
    private val currentUserName: String = "Вы",
    private val emitTypingStart: ((chatId: String, authorName: String) -> Unit)? = null,
    private val emitTypingStop: ((chatId: String) -> Unit)? = null,
    internal val onReadConfirmed: ((threadId: String, messageCount: Int) -> Unit)? = null,
    private val onOutgoingReadsObserved: ((List<String>) -> Unit)? = null,
    private val localTypingStopDelayMs: Long = 2000L,
    private val remoteTypingExpiryDelayMs: Long = 4000L,
    private val outbox: ChatOutbox? = null,
    private val outboxDestination: OutboxDestination = OutboxDestination(threadId, null),
) {
    /**
     * Each local change to the message list is also passed to journal.record. beginLoad and
     * loadAdjacentPage take a revision from the journal before fetching, and applySnapshot replays
     * the journal since that revision over the fetched page.
     */
    internal val journal = ChatSnapshotJournal()

    @Volatile
    private var cachedStickerState: UserStickerState? = null
    /**
     * Counter that hands out tickets to encrypted MessageNew events. A finished decryption is only
     * merged if its ticket is still the one stored in pendingDecryptions for that id.
     */
    private var decryptionRevision = 0L
    /**
     * True when the server has messages after the loaded window. It is set from each page, by
     * trimming the newest end in applyMessages, and by arrivals that mergeIncomingMessages defers
     * while in jumped mode.
     */
    internal var hasNewer = false
    /**
     * Raised by beginLoad and by cancel(). Each launched load keeps the value it started with and
     * drops its result once the two differ.
     */
    internal var loadGeneration = 0L
    /**
     * Job of the current full load only; adjacent page loads are never stored here. beginLoad
     * cancels it, and applyMessages checkpoints the journal only while it is not active.
     */
    private var loadJob: Job? = null
    /**
     * True between a typing-start and the next typing-stop, so emitTypingStart is called once per
     * burst of typing rather than once per keystroke.
     */
    private var localTypingActive = false
    private var localTypingStopJob: Job? = null
    /**
     * Set by a reload that resets receipt state. While it is set, previousMessages turns Read into
     * Sent and publishOutgoingReads stays silent. applySnapshot clears it once the fresh page is
     * applied.
     */
    private var receiptPolicyRefreshPending = false
    /**
     * First id reported by onVisibleMessages. In jumped mode reloadAfterReconnect loads the page
     * around it.
     */
    private var viewportAnchor: String? = null
    /**
     * Internal writable state. It starts as Loading and is replaced by Content or Error through
     * applyMessages or the load paths.
     */
    internal val _uiState = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    val uiState: StateFlow<ChatThreadUiState> = _uiState.asStateFlow()

    /**
     * Counter whose value means nothing by itself. It is raised on wallpaper, chat-update and
     * reconnect events so collectors see a change and reload service data.
     */
    private val _serviceEventsRevision = MutableStateFlow(0L)
    val serviceEventsRevision: StateFlow<Long> = _serviceEventsRevision.asStateFlow()

    /**
     * Display names of remote users who are typing, in the order they started; self events are
     * filtered out before they get here.
     */
    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    val typingUsers: StateFlow<List<String>> = _typingUsers.asStateFlow()

    /**
     * Emojis that toggleReaction refuses to add or remove for this chat.
     */
    private val _disabledReactionEmojis = MutableStateFlow<List<String>>(emptyList())
    val disabledReactionEmojis: StateFlow<List<String>> = _disabledReactionEmojis.asStateFlow()

    /**
     * True while the window is not the newest page. It is set by jumps and by trimming the newest
     * end, reset by loadMessages, and left on after a newer-page load only while hasNewer stays
     * true.
     */
    internal val _isJumpedMode = MutableStateFlow(false)
    val isJumpedMode: StateFlow<Boolean> = _isJumpedMode.asStateFlow()

    /**
     * Set while loadAdjacentPage runs in either direction, not only for older pages. It also
     * blocks a second page load from starting.
     */
    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder.asStateFlow()

    /**
     * Id the screen should scroll to after a jump. The screen clears it with
     * consumeJumpScrollRequest once it has scrolled.
     */
    internal val _pendingJumpScrollMessageId = MutableStateFlow<String?>(null)
    val pendingJumpScrollMessageId: StateFlow<String?> =
        _pendingJumpScrollMessageId.asStateFlow()

    /**
     * One-off user-facing texts for failed jumps, page loads and poll creation. The single buffer
     * slot lets one emit complete without waiting for a slow collector.
     */
    internal val _dateJumpMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val dateJumpMessages: SharedFlow<String> = _dateJumpMessages

    /**
     * Public and writable. The init block collects it with collectLatest, so a new query cancels
     * the search still running for the previous one.
     */
    val searchQuery = MutableStateFlow("")

    /**
     * Search results for the current query. searchNext and searchPrevious move _searchMatchIndex
     * within this list.
     */
    internal val _filteredMessages = MutableStateFlow<List<ChatSearchMatch>>(emptyList())
    val filteredMessages: StateFlow<List<ChatSearchMatch>> = _filteredMessages.asStateFlow()

    /**
     * Backing flow for hasOlder, so the flag can be read as a plain property and also observed as
     * hasOlderHistory.
     */
    private val olderAvailability = MutableStateFlow(false)

    val hasOlderHistory: StateFlow<Boolean> = olderAvailability.asStateFlow()
    /**
     * True when the server has messages before the loaded window. It is set from pages, and
     * applyMessages sets it when it trims the oldest end.
     */
    internal var hasOlder: Boolean
        get() = olderAvailability.value
        set(value) {
            olderAvailability.value = value
        }

    /**
     * Same effect as assigning hasOlder; used by the full-load paths.
     */
    private fun setHasOlder(value: Boolean) {
        hasOlder = value
    }

    /** The query the last published search matches belong to. */
    internal var lastSearchQuery: String? = null

    /**
     * Reads service events for this thread between since and until straight from the repository,
     * without caching.
     */
    suspend fun loadServiceEvents(
        since: Long,
        until: Long,
    ): List<ChatServiceEvent> = repository.getServiceEvents(threadId, since, until)

    /**
     * Chooses which end applyMessages cuts when the window grows past MAX_WINDOW_MESSAGES: true
     * drops the oldest messages, false drops the newest. Full loads and newer pages set it to
     * true. An older page sets it to false, so the older messages just fetched are kept.
     */
    internal var trimFromStart: Boolean = true
    /**
     * Maps a message id to its decryption ticket, in insertion order, so the first key is the
     * oldest pending decryption. MessageNew caps it at 200 entries.
     */
    internal val pendingDecryptions = linkedMapOf<String, Long>()

    /**
     * Ids the other side reported as read. applyMessages forces them to Read on every apply. The
     * set keeps insertion order and is capped at 1000 by dropping the oldest.
     */
    private val confirmedReads = linkedSetOf<String>()

    /** Incoming messages currently on screen. */
    private val visibleIncoming = MutableStateFlow<List<String>>(emptyList())
    /**
     * Cleared by reloadAfterReconnect, so that ids on screen are acknowledged again after a
     * reconnect.
     */
    internal val acknowledgedVisible = linkedSetOf<String>()

    /**
     * Index into filteredMessages of the highlighted match.
     */
    internal val _searchMatchIndex = MutableStateFlow(-1)

    /** -1 when there are no matches. */
    val searchMatchIndex: StateFlow<Int> = _searchMatchIndex.asStateFlow()

    /**
     * Scheduled items as returned by listScheduledMessages. refreshScheduled keeps the last value
     * when the request fails.
     */
    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessage>>(emptyList())
    val scheduledMessages: StateFlow<List<ScheduledMessage>> =
        _scheduledMessages.asStateFlow()

    /**
     * Separate thread state built from the scheduled messages, so the scheduled view renders like
     * the main thread.
     */
    private val _scheduledThread = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    val scheduledThread: StateFlow<ChatThreadUiState> = _scheduledThread.asStateFlow()

    /**
     * Fires once per failed direct scheduling call and per ScheduledFailed event. It carries no
     * detail.
     */
    private val _scheduledFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val scheduledFailures: SharedFlow<Unit> = _scheduledFailures

    /**
     * The window shown, ordered oldest first, as the cursors picked in loadAdjacentPage assume. It
     * is assigned only in applyMessages.
     */
    private var lastMessages: List<ChatMessage> = emptyList()
    private var lastPins: List<ChatMessage> = emptyList()

    /**
     * Outbox operations for this screen, exposed for display.
     */
    internal val _outboxItems = MutableStateFlow<List<OutboxOperation>>(emptyList())
    val outboxItems: StateFlow<List<OutboxOperation>> = _outboxItems.asStateFlow()

    /**
     * String resource ids of errors to show: storage failures and attachments that are too large.
     */
    private val _operationFailed = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val operationFailed: SharedFlow<Int> = _operationFailed

    /**
     * Running direct uploads keyed by client request id, so cancelAttachment can stop one. Each
     * upload removes its own entry when it finishes.
     */
    private val uploadJobs = mutableMapOf<String, Job>()
    /**
     * Text and edited flag from before an optimistic edit, for rollback. When the entry is already
     * gone on completion, a realtime edit or delete has taken over and the edit coroutine leaves
     * the message alone.
     */
    private val pendingEdits = mutableMapOf<String, PendingEdit>()
    /**
     * Presence marks a delete still in flight. A realtime delete removes the entry, which keeps a
     * later failed call from restoring the message.
     */
    private val pendingDeletes = mutableMapOf<String, PendingDelete>()
    /**
     * Pin state requested by setMessagePinned and not yet confirmed. reconcilePinnedMessages reads
     * a false entry to keep an unpinned message out of the pins.
     */
    private val pendingPinnedStates = mutableMapOf<String, Boolean>()
    /**
     * User id to display name of remote typists. The linked map keeps start order for
     * publishTypingUsers.
     */
    private val remoteTypingUsers = linkedMapOf<String, String>()
    /**
     * One expiry timer per remote typist. A new typing-start for the same user replaces the timer.
     */
    private val remoteTypingExpiryJobs = mutableMapOf<String, Job>()
    /**
     * Everything needed to resend a direct upload, keyed by request id. The entry stays after a
     * failure and is removed on success or cancel.
     */
    private val retrySpecs = mutableMapOf<String, UploadSpec>()

    /**
     * The collectors start before loadMessages, so searches and acknowledgements react to the
     * first page. The expiry loop starts last.
     */
    init {
        // A new query cancels the search still running for the previous one.
        scope.launch {
            searchQuery.collectLatest { query -> ChatThreadSearch(this@ChatThreadController)(query) }
        }
        scope.launch {
            // A newer set of visible ids cancels the acknowledgement still in flight.
            visibleIncoming.collectLatest { messageIds -> ChatThreadAcknowledger(this@ChatThreadController)(messageIds) }
        }
        // The outbox collectors only exist when an outbox was given, since without it every send
        // goes straight to the repository.
        if (outbox != null) {
            scope.launch {
                ChatThreadOutboxWatcher(outbox, this@ChatThreadController)()
            }
            scope.launch { observeOutboxCompletions(outbox, this@ChatThreadController) }
            scope.launch {
                // Only a true value is reported; a false value from the storage flag emits
                // nothing.
                outbox.storageError.collect { failed ->
                    if (failed) _operationFailed.emit(R.string.chat_outbox_storage_error)
                }
            }
        }
        // The first page is requested immediately, so uiState leaves Loading without any call from
        // the screen.
        loadMessages()
        loadDisabledReactionEmojis()
        if (realtimeEvents != null) {
            // Each event is folded into the thread state; events for other chats are ignored there.
            scope.launch { observeRealtimeEvents(realtimeEvents, this@ChatThreadController) }
        }
        // Periodically drop messages whose lifetime has run out.
        scope.launch {
            // Runs until the scope is cancelled, checking every EXPIRY_PRUNE_INTERVAL_MS (5000 ms)
            // whether anything has expired.
            while (true) {
                delay(EXPIRY_PRUNE_INTERVAL_MS)
                pruneExpiredMessages()
            }
        }
    }

    // Cycles through the search matches; -1 when there are none.
    fun searchNext() {
        // Reads the matches once, so the wrap-around uses the same size as the check.
        val matches = filteredMessages.value
        if (matches.isEmpty()) {
            _searchMatchIndex.value = -1
            return
        }
        val cur = _searchMatchIndex.value
        // Moves forward and wraps. With 3 matches, index 2 goes to 0, and an out-of-range index
        // such as -1 starts at 0.
        _searchMatchIndex.value = if (cur in matches.indices) (cur + 1) % matches.size else 0
    }

    /**
     * Mirror of searchNext that moves backward with wrap-around.
     */
    fun searchPrevious() {
        val matches = filteredMessages.value
        if (matches.isEmpty()) {
            _searchMatchIndex.value = -1
            return
        }
        val cur = _searchMatchIndex.value
        // Adding matches.size before the modulo keeps the result non-negative. With 3 matches,
        // index 0 gives (-1 + 3) % 3 = 2. An index of -1 jumps to lastIndex, which is 2.
        _searchMatchIndex.value =
            if (cur in matches.indices) ((cur - 1) + matches.size) % matches.size
            else matches.lastIndex
    }

    // Cancels the running load and starts a new generation; returns it with a journal checkpoint.
    private fun beginLoad(): Pair<Long, Long> {
        // Only the full-load job is cancelled here. An adjacent page load keeps running but sees
        // the new generation and drops its result.
        loadJob?.cancel()
        // An adjacent load replaced by this one skips resetting the flag in its finally block,
        // because its generation no longer matches, so the flag is cleared here.
        _isLoadingOlder.value = false
        loadGeneration += 1
        // The checkpoint is taken before the fetch starts, so local changes made while the fetch
        // runs come after this revision.
        return loadGeneration to journal.checkpoint()
    }

    // region Windowed loading
    fun loadMessages() {
        // Full load of the newest page. It replaces whatever window was shown, including a jumped
        // one.
        val (generation, localRevision) = beginLoad()
        _uiState.value = ChatThreadUiState.Loading
        // The newest page is about to be shown, so the jumped flag no longer applies.
        _isJumpedMode.value = false
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(threadId)
                val messages = page.messages.map { it.toFeatureMessage() }
                // Pinned messages are optional: on failure fall back to the pinned ones in the page.
                val pinnedResult = runCatching { repository.getPinnedMessages(threadId).map { it.toFeatureMessage() } }
                val pinnedMessages = pinnedResult.getOrNull() ?: messages.filter { it.isPinned }
                // Checked after both requests return; a newer load or cancel() makes this result
                // stale, and it is dropped without touching any state.
                if (generation != loadGeneration) return@launch
                setHasOlder(page.hasOlder)
                hasNewer = page.hasNewer
                // A full load starts a fresh window, so any later overflow drops the oldest
                // messages first.
                trimFromStart = true
                // localRevision is the checkpoint from beginLoad, so changes recorded in the
                // journal during the fetch are replayed over this page.
                applySnapshot(
                    messages,
                    pinnedMessages,
                    localRevision,
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a replaced load ends as cancelled instead of
                // reaching the generic handler and showing an error.
                throw exception
            } catch (exception: Exception) {
                // A stale failure is dropped, so an error from a replaced load cannot hide the
                // newer load's result.
                if (generation != loadGeneration) return@launch
                // The exception message is shown when it is not blank; otherwise a fixed hint to
                // check the connection is shown.
                _uiState.value = ChatThreadUiState.Error(
                    title = "Не удалось загрузить сообщения",
                    message = exception.message?.takeIf(String::isNotBlank)
                        ?: "Проверьте подключение и попробуйте снова."
                )
            }
        }
    }

    /**
     * Loads the page at timestampMs and enters jumped mode. The state from before the call is kept
     * so it can be restored when the jump finds nothing or fails.
     */
    fun jumpToDate(timestampMs: Long) {
        val (generation, localRevision) = beginLoad()
        val previousState = _uiState.value
        val previousJumpedMode = _isJumpedMode.value
        val previousPendingScrollId = _pendingJumpScrollMessageId.value
        // Loading is shown during the fetch, but the previous state is restored if there is no
        // result, so the user is not left on a blank screen.
        _uiState.value = ChatThreadUiState.Loading
        loadJob = scope.launch {
            try {
                // The page is requested at the given timestamp instead of the newest end.
                val page = repository.getMessagePage(threadId, at = timestampMs)
                if (generation != loadGeneration) return@launch
                // An empty page means no messages at that date. The three values saved before the
                // fetch are restored, and the loaded window is not touched.
                if (page.messages.isEmpty()) {
                    // Nothing at that date: go back to what was shown before the jump.
                    _uiState.value = previousState
                    _isJumpedMode.value = previousJumpedMode
                    _pendingJumpScrollMessageId.value = previousPendingScrollId
                    return@launch
                }
                // Any successful date jump leaves the newest page, even if the page happens to
                // reach the end; hasNewer below still comes from the page.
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
                // Scrolls to the first message of the page, which is the start of the loaded
                // range.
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

    /**
     * Returning to the newest messages is a full fresh load, which also leaves jumped mode.
     */
    fun jumpToLatest() {
        loadMessages()
    }

    fun consumeJumpScrollRequest() {
        _pendingJumpScrollMessageId.value = null
    }

    /**
     * Scrolls to messageId, loading the page around it when it is not in the window.
     */
    fun jumpToMessage(messageId: String) {
        // A message already in the window needs no fetch, only a scroll request.
        val alreadyLoaded = currentMessages().any { it.id == messageId }
        if (alreadyLoaded) {
            _pendingJumpScrollMessageId.value = messageId
            return
        }
        // Only a fetch bumps the generation; the early return above leaves any running load alone.
        val (generation, localRevision) = beginLoad()
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(
                    threadId = threadId,
                    aroundId = messageId,
                )
                if (generation != loadGeneration) return@launch
                // Both conditions are needed: the page may not contain the id, and a message
                // deleted locally while the fetch ran must not be shown again.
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
                    // The window is left as it was, and the user gets a short notice instead.
                    _dateJumpMessages.emit("Сообщение недоступно.")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (generation != loadGeneration) return@launch
                _dateJumpMessages.emit("Сообщение недоступно. Повторите попытку.")
            }
        }
    }
    // endregion

    // region Pagination
    fun loadOlderMessages() = loadAdjacentPage(older = true)

    /**
     * Same path as loadOlderMessages with the cursor at the newest end of the window.
     */
    fun loadNewerMessages() = loadAdjacentPage(older = false)
    // endregion

    fun onVisibleMessages(messageIds: List<String>) {
        // Only the first visible id is kept, as the anchor for a reload in jumped mode.
        viewportAnchor = messageIds.firstOrNull()
        val visible = messageIds.toSet()
        // Only incoming messages that are not expired tombstones are acknowledged, capped at 200
        // ids per update. Writing the flow restarts the acknowledger through collectLatest.
        visibleIncoming.value = currentMessages()
            .filter { it.id in visible && !it.isMine && !it.isExpiredNotice }
            .map { it.id }
            .take(200)
    }
    /**
     * Fetches OLDER_PAGE_SIZE (30) messages before the oldest or after the newest message in the
     * window and merges them in. It does not use beginLoad, so it does not cancel a full load.
     */
    private fun loadAdjacentPage(older: Boolean) {
        // Returns early while a page load runs or when the server reported nothing more in that
        // direction.
        if (_isLoadingOlder.value || (older && !hasOlder) || (!older && !hasNewer)) return
        // Messages still Sending carry a client-made UUID as id, so the cursor is taken from the
        // nearest message that has already been sent. The method returns when no such message
        // exists.
        val cursor = currentMessages().filter { it.status != MessageStatus.Sending }
            .let { if (older) it.firstOrNull() else it.lastOrNull() }?.id ?: return
        // The generation is captured without being raised, so a full load started later makes this
        // result stale.
        val generation = loadGeneration
        // Current revision without a checkpoint. Journal entries recorded while this page is
        // fetched are replayed over the merged result.
        val baseRevision = journal.revision
        _isLoadingOlder.value = true
        scope.launch {
            try {
                val page = repository.getMessagePage(threadId, OLDER_PAGE_SIZE, beforeId = if (older) cursor else null, afterId = if (older) null else cursor)
                // A newer load has replaced this one; its result is dropped.
                if (generation != loadGeneration) return@launch
                // Older page: keep the oldest when trimming, so the messages just fetched survive.
                // Newer page: drop the oldest instead.
                trimFromStart = !older
                // Only the flag for the direction just loaded is updated; the other one stays as
                // it was.
                if (older) hasOlder = page.hasOlder else hasNewer = page.hasNewer
                val loaded = page.messages.map { it.toFeatureMessage() }
                // Loaded and current lists are passed in timeline order: older pages go before the
                // window and newer pages after it.
                val merged = if (older) {
                    reconcileChatMessages(loaded, currentMessages())
                } else {
                    reconcileChatMessages(currentMessages(), loaded)
                }
                applySnapshot(merged, currentPinnedMessages(), baseRevision)
                // After a newer page the window leaves jumped mode only once hasNewer is false.
                // After an older page the flag mirrors hasNewer, which that load did not change.
                _isJumpedMode.value = hasNewer
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A stale failure is silent; a current one shows a retry notice.
                if (generation == loadGeneration) _dateJumpMessages.emit("Не удалось загрузить историю. Повторите попытку.")
            } finally {
                // A replaced load leaves the flag to beginLoad, which already cleared it for the
                // newer load.
                if (generation == loadGeneration) _isLoadingOlder.value = false
            }
        }
    }

    /**
     * Sends, edits or schedules a text. The result is true once the outbox accepted it and, for
     * edits, once awaitAttempt confirms the attempt.
     */
    suspend fun submitText(
        text: String,
        replyTo: String?,
        editId: String?,
        scheduledAt: String?,
    ): Boolean {
        // Copied into a local so the null check smart-casts for the rest of the method.
        val outbox = outbox
        // Without an outbox the call is handed to the direct paths and reports true right away,
        // whatever their outcome.
        if (outbox == null) {
            if (editId != null) editMessage(editId, text)
            else if (scheduledAt != null) scheduleMessage(text, scheduledAt, replyTo)
            else sendMessage(text, replyTo)
            return true
        }

        return try {
            // A pending edit of the same message is retried when its text is unchanged, otherwise replaced.
            val retryOperation = editId
                ?.let { target ->
                    outbox.operations.value.firstOrNull {
                        it.kind == OutboxKind.Edit && it.messageId == target
                    }
                }
            // If the same edit with the same text is already queued, it is retried under its
            // existing id instead of being queued twice.
            val operationId = if (retryOperation != null && retryOperation.text == text) {
                outbox.retry(retryOperation.id)
                retryOperation.id
            } else {
                // An older queued edit with different text is cancelled first, so only the newest
                // text for that message stays in the queue.
                retryOperation?.let { outbox.cancel(it.id) }
                outbox.enqueue(
                    OutboxOperation(
                        destination = outboxDestination,
                        kind = if (editId == null) OutboxKind.Text else OutboxKind.Edit,
                        text = text,
                        replyTo = replyTo,
                        messageId = editId,
                        scheduledAt = scheduledAt,
                    ),
                )
            }

            // New texts and scheduled texts succeed as soon as they are queued. Edits wait for the
            // outbox attempt, and its result is returned.
            editId == null || outbox.awaitAttempt(operationId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Any failure other than cancellation, storage or not, is shown as the storage error
            // and reported as false.
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

    /**
     * Queues a media item through the outbox. Without an outbox it returns false at once, because
     * no direct path exists here.
     */
    suspend fun submitMedia(
        uri: Uri,
        mime: String,
        caption: String?,
        reply: String?,
        round: Boolean = false,
        at: String? = null,
    ): Boolean {
        val outbox = outbox ?: return false
        return try {
            // Only the uri is passed next to the operation; the caption, reply, schedule time,
            // mime type and round flag travel inside it. A missing caption becomes an empty text.
            outbox.enqueue(
                OutboxOperation(
                    destination = outboxDestination,
                    kind = OutboxKind.Media,
                    text = caption.orEmpty(),
                    replyTo = reply,
                    scheduledAt = at,
                    mimeType = mime,
                    roundVideo = round,
                ),
                uri = uri,
            )
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: AttachmentTooLargeException) {
            _operationFailed.tryEmit(R.string.chat_attachment_too_large)
            false
        } catch (_: Exception) {
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

    /**
     * Queues a sticker through the outbox, or falls back to sendSticker without one; the fallback
     * returns true without waiting.
     */
    suspend fun submitSticker(sticker: Sticker, scheduledAt: String? = null): Boolean {
        val outbox = outbox
        if (outbox == null) {
            sendSticker(sticker)
            return true
        }
        return try {
            outbox.enqueue(
                OutboxOperation(
                    destination = outboxDestination,
                    kind = OutboxKind.Sticker,
                    stickerId = sticker.id,
                    packId = sticker.packId,
                    scheduledAt = scheduledAt,
                ),
            )
            // Usage is recorded once the outbox accepted the sticker, not after the server
            // confirmed it.
            recordStickerUsage(sticker.id)
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

    /**
     * Повторить упавшую отправку через outbox; при ошибке хранилища сообщает об ошибке.
     */
    fun retryOutbox(id: String) {
        // Fire-and-forget; without an outbox the call does nothing, and only an exception thrown
        // by the outbox is reported.
        scope.launch {
            runCatching { outbox?.retry(id) }
                .onFailure {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
        }
    }

    /**
     * Отменить pending-отправку в outbox; при ошибке хранилища сообщает об ошибке.
     */
    fun cancelOutbox(id: String) {
        // Same pattern as retryOutbox, for removing a queued operation.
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
        // With an outbox the text goes through submitText without editId or scheduledAt, and its
        // result is ignored here.
        if (outbox != null) {
            scope.launch { submitText(text, replyToMessageId, editId = null, scheduledAt = null) }
            return
        }
        // Legacy-путь (нет outbox): local-echo без автоматических повторов.
        val clientMsgId = java.util.UUID.randomUUID().toString()
        // The optimistic copy uses the same UUID as id and clientRequestId; removeChatMessage
        // below removes it by those two values.
        mergeIncomingMessages(
            ChatMessage(
                id = clientMsgId,
                clientRequestId = clientMsgId,
                senderId = "me",
                senderName = "Вы",
                text = text,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.Sending,
                isMine = true,
                replyToMessageId = replyToMessageId,
            ),
        )
        scope.launch {
            try {
                val sent = repository.sendMessage(
                    threadId = threadId,
                    text = text,
                    clientRequestId = clientMsgId,
                    replyToMessageId = replyToMessageId,
                )
                // The server copy is merged; the same clientRequestId was sent with the request.
                mergeIncomingMessages(sent.toFeatureMessage())
            } catch (e: Exception) {
                // Убираем local-echo, если отправка не удалась.
                applyMessages(removeChatMessage(currentMessages(), clientMsgId, clientMsgId))
            }
        }
    }

    /** Список отложенных сообщений отдельного thread state. */
    fun refreshScheduled() {
        // The two lists are fetched one after the other and each is set only on success, so one
        // failure does not clear the other list.
        scope.launch {
            runCatching { repository.listScheduledThread(threadId).map { it.toFeatureMessage() } }
                .onSuccess { list ->
                    _scheduledThread.value = list.toThreadUiState()
                }
            // A failure here leaves the previous list in place.
            runCatching { repository.listScheduledMessages(threadId) }
                .onSuccess { _scheduledMessages.value = it }
            // При ошибке показываем последний сохранённый список (не очищаем).
        }
    }

    /**
     * Планирует текстовое сообщение на [scheduledAtIso]: через outbox, если он есть, иначе напрямую
     * через [repository].
     */
    fun scheduleMessage(text: String, scheduledAtIso: String, replyToMessageId: String?) {
        // The outbox path passes the text untrimmed. Only the direct path below trims it and drops
        // blank input.
        if (outbox != null) {
            scope.launch { submitText(text, replyToMessageId, null, scheduledAtIso) }
            return
        }
        // Trimmed text is what gets sent; blank input returns without any call.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            // A failure is reported through _scheduledFailures. Only success refreshes the
            // scheduled list.
            runCatching {
                    repository.scheduleMessage(
                        threadId = threadId,
                        text = trimmed,
                        scheduledAt = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                    )
                }
                .onSuccess { refreshScheduled() }
                .onFailure { _scheduledFailures.tryEmit(Unit) }
        }
    }

    /**
     * Планирует отправку вложения на [scheduledAtIso]: через outbox, если он есть, иначе напрямую
     * через [repository]; о сбое прямой отправки сообщает через [_scheduledFailures].
     */
    fun scheduleAttachment(
        localUri: Uri,
        mimeType: String,
        scheduledAtIso: String,
        caption: String? = null,
        replyToMessageId: String? = null,
    ) {
        // With an outbox the attachment goes through submitMedia as a scheduled media item.
        if (outbox != null) {
            scope.launch { submitMedia(localUri, mimeType, caption, replyToMessageId, at = scheduledAtIso) }
            return
        }
        scope.launch {
            runCatching {
                    repository.scheduleAttachment(
                        threadId = threadId,
                        localUri = localUri,
                        mimeType = mimeType,
                        caption = caption.orEmpty(),
                        scheduledAt = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                    )
                }
                .onSuccess { refreshScheduled() }
                .onFailure {
                    _scheduledFailures.tryEmit(Unit)
                }
        }
    }

    /**
     * Голос — это вложение audio/mp4 без подписи, запланированное на [scheduledAtIso].
     */
    fun scheduleVoice(uri: Uri, scheduledAtIso: String, replyToMessageId: String? = null) {
        // Voice uses the same media path with a fixed audio/mp4 type, no caption and the round
        // flag off.
        if (outbox != null) {
            scope.launch { submitMedia(uri, "audio/mp4", null, replyToMessageId, false, scheduledAtIso) }
            return
        }
        scope.launch {
            runCatching {
                    repository.scheduleAttachment(
                        threadId = threadId,
                        localUri = uri,
                        mimeType = "audio/mp4",
                        caption = "",
                        scheduledAt = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                        isRoundVideo = false,
                    )
                }
                .onSuccess { refreshScheduled() }
                .onFailure {
                    _scheduledFailures.tryEmit(Unit)
                }
        }
    }


    /**
     * Schedule a round video message. Goes through the outbox when one is
     * available, otherwise straight to [ChatRepository.scheduleAttachment].
     */
    fun scheduleRoundVideo(uri: Uri, scheduledAtIso: String, replyToMessageId: String?) {
        // With an outbox the video is queued as media with the round flag set; without one it is
        // scheduled directly.
        val queue = outbox
        if (queue != null) {
            scope.launch {
                submitMedia(
                    uri = uri,
                    mime = "video/mp4",
                    caption = null,
                    reply = replyToMessageId,
                    round = true,
                    at = scheduledAtIso,
                )
            }
            return
        }
        scope.launch {
            runCatching {
                repository.scheduleAttachment(
                    threadId = threadId,
                    localUri = uri,
                    mimeType = "video/mp4",
                    caption = "",
                    scheduledAt = scheduledAtIso,
                    replyToMessageId = replyToMessageId,
                    isRoundVideo = true,
                )
            }
                .onSuccess { refreshScheduled() }
                .onFailure { _scheduledFailures.tryEmit(Unit) }
        }
    }

    /**
     * Schedule a sticker. Goes through the outbox when one is available,
     * otherwise straight to [ChatRepository.scheduleSticker].
     */
    fun scheduleSticker(
        sticker: Sticker,
        scheduledAtIso: String,
        replyToMessageId: String? = null,
    ) {
        // With an outbox, storage errors go to _operationFailed; direct failures below go to
        // _scheduledFailures.
        val queue = outbox
        if (queue != null) {
            scope.launch {
                try {
                    queue.enqueue(
                        OutboxOperation(
                            destination = outboxDestination,
                            kind = OutboxKind.Sticker,
                            replyTo = replyToMessageId,
                            scheduledAt = scheduledAtIso,
                            stickerId = sticker.id,
                            packId = sticker.packId,
                        ),
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
            }
            return
        }
        scope.launch {
            runCatching {
                repository.scheduleSticker(
                    threadId = threadId,
                    sticker = sticker,
                    scheduledAt = scheduledAtIso,
                    replyToMessageId = replyToMessageId,
                )
            }
                .onSuccess { refreshScheduled() }
                .onFailure { _scheduledFailures.tryEmit(Unit) }
        }
    }

    /** Move a scheduled message to a new time. */
    fun rescheduleMessage(id: String, scheduledAtIso: String) {
        // A failed reschedule is silent and the list is not refreshed.
        scope.launch {
            runCatching { repository.rescheduleMessage(id, scheduledAtIso) }
                .onSuccess { refreshScheduled() }
        }
    }

    /** Cancel a scheduled message. */
    fun cancelScheduledMessage(id: String) {
        // Like rescheduleMessage, a failure leaves the list as it was and reports nothing.
        scope.launch {
            runCatching { repository.cancelScheduledMessage(id) }
                .onSuccess { refreshScheduled() }
        }
    }


    /**
     * Optimistic direct edit. The new text shows at once, and the old one comes back if the call
     * fails and nothing else took over.
     */
    fun editMessage(
        messageId: String,
        newText: String,
    ) {
        // Text is trimmed, and blank input makes no change.
        val normalizedText = newText.trim()
        if (normalizedText.isEmpty()) return
        // A message that is not in the window cannot be edited here.
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        // The state from before the edit is saved for rollback. A second edit before the first
        // returns overwrites it.
        pendingEdits[messageId] = PendingEdit(message.text, message.isEdited)
        // Writes both the journal and the live list, so a load in flight keeps the new text.
        updateMessageText(messageId, normalizedText, isEdited = true)
        scope.launch {
            try {
                val updated = toFeatureMessage(repository.editMessage(messageId, normalizedText))
                // A missing entry means a realtime edit or delete removed it while the call ran,
                // so the server reply is not applied over that newer state.
                if (pendingEdits.remove(messageId) == null) return@launch
                // The server text wins, but a blank reply falls back to the text that was sent.
                updateMessageText(messageId, updated.text.ifBlank { normalizedText }, isEdited = true)
            } catch (_: Exception) {
                // The rollback follows the same rule as success: it applies only while this edit
                // is still the pending one.
                val edit = pendingEdits.remove(messageId) ?: return@launch
                updateMessageText(messageId, edit.originalText, edit.wasEdited)
            }
        }
    }

    /**
     * Optimistic direct delete. The message disappears at once and comes back if the call fails,
     * unless a realtime delete confirmed it first.
     */
    fun deleteMessage(messageId: String) {
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        pendingDeletes[messageId] = PendingDelete(message)
        // A pending edit of the same message is dropped, so its rollback cannot bring the text
        // back.
        pendingEdits.remove(messageId)
        // removeMessage also marks the id as deleted in the journal, which keeps loads and merges
        // from showing it again.
        removeMessage(messageId)
        scope.launch {
            try {
                repository.deleteMessage(messageId)
                pendingDeletes.remove(messageId)
            } catch (_: Exception) {
                // If a realtime delete already removed the entry, the message is gone on the
                // server and is not restored.
                if (pendingDeletes.remove(messageId) == null) return@launch
                // The journal mark is lifted first, because mergeIncomingMessages skips any id the
                // journal reports as deleted.
                journal.restore(messageId)
                mergeIncomingMessages(message)
            }
        }
    }

    /**
     * Optimistic pin or unpin. Both lists are captured before the change so a failure can put them
     * back.
     */
    fun setMessagePinned(messageId: String, isPinned: Boolean) {
        val previousMessages = currentMessages()
        val previousPinnedMessages = currentPinnedMessages()
        // Remembered until the call ends, so reconcilePinnedMessages can keep an unpinned message
        // out of the pins meanwhile.
        pendingPinnedStates[messageId] = isPinned
        setPinnedLocally(messageId, isPinned)
        scope.launch {
            try {
                // The server copy of the message is merged, which also updates the pins through
                // reconcilePinnedMessages.
                val message = toFeatureMessage(repository.setMessagePinned(messageId, isPinned))
                pendingPinnedStates.remove(messageId)
                mergeIncomingMessages(message)
            } catch (_: Exception) {
                pendingPinnedStates.remove(messageId)
                // On failure both lists are restored exactly as captured before the call.
                applyMessages(previousMessages, previousPinnedMessages)
            }
        }
    }

    /**
     * Adds or removes the current user's reaction locally, then toggles it on the server and rolls
     * back on failure.
     */
    fun toggleReaction(messageId: String, emoji: String) {
        if (_disabledReactionEmojis.value.contains(emoji)) return
        val message = currentMessages().firstOrNull { it.id == messageId } ?: return
        val userId = currentUserId.orEmpty()
        val reactions = message.reactions.toMutableList()
        val existingIndex = reactions.indexOfFirst { it.emoji == emoji }
        // Example: 👍 with count 3 and the user among its reactors becomes count 2. When the user
        // was the only reactor, the entry is removed entirely.
        if (existingIndex != -1) {
            val existing = reactions[existingIndex]
            val reactors = existing.userIds.toMutableList()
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
                // User not among the reactors: the user is added and the count goes up by one.
                reactors.add(userId)
                reactions[existingIndex] = existing.copy(
                    count = existing.count + 1,
                    userIds = reactors,
                )
            }
        } else {
            // No entry for this emoji yet: a new one with count 1 is added.
            reactions.add(Reaction(emoji = emoji, count = 1, userIds = listOf(userId)))
        }
        // The reactions list is built before this call, so it replaces the message's whole
        // reaction list.
        applyMessages(
            updateChatMessage(currentMessages(), messageId) {
                it.copy(reactions = reactions)
            },
        )
        scope.launch {
            try {
                repository.toggleReaction(messageId, emoji)
            } catch (_: Exception) {
                // The rollback restores the reactions captured before the toggle and replaces any
                // reactions that arrived meanwhile.
                applyMessages(
                    updateChatMessage(currentMessages(), messageId) {
                        it.copy(reactions = message.reactions)
                    },
                )
            }
        }
    }

    /**
     * No optimistic message is shown; the poll appears only after the server returns it.
     */
    fun createPoll(question: String, options: List<String>, allowsMultiple: Boolean, isAnonymous: Boolean) {
        val clientRequestId = UUID.randomUUID().toString()
        scope.launch {
            try {
                val message = toFeatureMessage(repository.createPoll(threadId, question, options, allowsMultiple, isAnonymous, clientRequestId))
                mergeIncomingMessages(message)
            } catch (exception: Exception) {
                // The catch covers every Exception, so cancellation is rethrown by hand before the
                // notice.
                if (exception is CancellationException) throw exception
                _dateJumpMessages.emit("Не удалось создать опрос. Повторите попытку.")
            }
        }
    }

    /**
     * Like createPoll, the message shows only after the server returns it; a missing label is sent
     * as an empty string.
     */
    fun shareLocation(lat: Double, lng: Double, label: String? = null) {
        val clientRequestId = UUID.randomUUID().toString()
        scope.launch {
            try {
                val message = repository.shareLocation(
                    threadId,
                    lat,
                    lng,
                    label.orEmpty(),
                    clientRequestId,
                )
                val chatMessage = message.toFeatureMessage()
                mergeIncomingMessages(chatMessage)
            } catch (e: Exception) {
                // A failed share leaves the chat unchanged.
            }
        }
    }

    /**
     * Optimistic vote. The new counts show at once, the server result replaces them, and the poll
     * from before comes back on failure.
     */
    fun votePoll(pollId: String, optionIds: List<String>) {
        val originalMessage = currentMessages().firstOrNull { it.poll?.id == pollId } ?: return
        val messageId = originalMessage.id
        val currentPoll = originalMessage.poll ?: return
        // Closed polls accept no votes, and nothing is sent.
        if (currentPoll.isClosed) return

        val selected = optionIds.toSet()
        val optimisticPoll = currentPoll.copy(
            myVotes = optionIds,
            options = currentPoll.options.map { option ->
                val wasSelected = option.id in currentPoll.myVotes
                val isSelected = option.id in selected
                // Only changed choices move a count. Example: myVotes [A], new choice [B]: A gets
                // -1, B gets +1, and any other option stays the same.
                val delta = when {
                    !wasSelected && isSelected -> 1
                    wasSelected && !isSelected -> -1
                    else -> 0
                }
                // The floor of 0 keeps a count from going negative when local counts were already
                // out of date.
                option.copy(voteCount = (option.voteCount + delta).coerceAtLeast(0))
            }
        )
        applyMessages(updateChatMessage(currentMessages(), messageId) { message ->
            message.copy(poll = optimisticPoll)
        })

        scope.launch {
            try {
                val confirmedPoll = repository.votePoll(pollId, optionIds)
                // The poll returned by the server replaces the optimistic one in full.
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

    /**
     * Closes on the server first; nothing changes locally until the closed poll comes back.
     */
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

    /**
     * Debounced typing signal. The first non-blank text sends a start, and each change pushes the
     * stop back by localTypingStopDelayMs. Example with 2000 ms: typing at 0 ms and 1500 ms sends
     * one start, then a stop at 3500 ms.
     */
    fun onComposerTextChanged(text: String) {
        if (text.isBlank()) {
            stopLocalTyping()
            return
        }

        // Only the first change of a burst sends typing-start.
        if (!localTypingActive) {
            emitTypingStart?.invoke(threadId, currentUserName)
            localTypingActive = true
        }

        // Any earlier stop timer is cancelled, so only the latest keystroke decides when the stop
        // is sent.
        localTypingStopJob?.cancel()
        localTypingStopJob = scope.launch {
            delay(localTypingStopDelayMs)
            stopLocalTyping()
        }
    }

    /**
     * Builds an AttachmentSelection with the uri's last path segment as file name, or "attachment"
     * when there is none.
     */
    fun sendAttachment(
        localUri: Uri,
        mimeType: String,
        caption: String?,
        isRoundVideo: Boolean = false,
    ) {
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

    /**
     * Voice is an attachment with a fixed audio/mp4 type and no caption.
     */
    fun sendVoiceMessage(uri: Uri) {
        sendAttachment(localUri = uri, mimeType = "audio/mp4", caption = null)
    }

    /**
     * Round video is an attachment with a fixed video/mp4 type and the round flag set.
     */
    fun sendRoundVideo(uri: Uri) {
        sendAttachment(localUri = uri, mimeType = "video/mp4", caption = null, isRoundVideo = true)
    }

    /**
     * Sends a sticker at once, without a scheduled time, through the outbox or directly.
     */
    fun sendSticker(sticker: Sticker) {
        if (outbox != null) {
            scope.launch {
                try {
                    outbox.enqueue(
                        OutboxOperation(
                            destination = outboxDestination,
                            kind = OutboxKind.Sticker,
                            stickerId = sticker.id,
                            packId = sticker.packId,
                        ),
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
            }
            return
        }
        // Without an outbox, show the sticker at once and swap it for the server copy once sent.
        val clientRequestId = UUID.randomUUID().toString()
        // Animated stickers are marked "lottie" and all others "png" in the optimistic payload.
        val optimisticMessage = ChatMessage(
            id = clientRequestId,
            clientRequestId = clientRequestId,
            senderId = "me",
            senderName = "Вы",
            text = "",
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sending,
            isMine = true,
            contentType = MessageContentType.Sticker,
            sticker = StickerMessagePayload(
                stickerId = sticker.id,
                packId = sticker.packId,
                format = if (sticker.isAnimated) "lottie" else "png",
                previewUrl = sticker.thumbnailUrl,
                assetUrl = sticker.url,
                emoji = sticker.emoji,
            ),
        )
        mergeIncomingMessages(optimisticMessage)
        scope.launch {
            try {
                val saved = repository.sendSticker(threadId, sticker, clientRequestId).toFeatureMessage()
                mergeIncomingMessages(saved)
                // On the direct path, usage is recorded only after the server saved the sticker.
                recordStickerUsage(sticker.id)
            } catch (_: Exception) {
                // A failed send removes the placeholder by its id and client request id.
                removeMessage(optimisticMessage.id, clientRequestId)
            }
        }
    }

    /**
     * A failed request yields an empty list instead of an exception.
     */
    suspend fun getStickerPacks(): List<StickerPack> =
        runCatching { repository.getStickerPacks() }.getOrDefault(emptyList())

    /**
     * Uploads the file and returns the string from uploadMedia; onProgress gets fractions reported
     * during the upload.
     */
    suspend fun uploadStickerFile(
        uri: Uri,
        mimeType: String,
        onProgress: (Float) -> Unit,
    ): String = repository.uploadMedia(uri, mimeType, onProgress)

    /**
     * The cache is dropped after the sticker is added, so the next getUserStickerState reads the
     * server state again.
     */
    suspend fun addCustomSticker(
        assetUrl: String,
        format: String,
        width: Int,
        height: Int,
        emoji: String,
    ): StickerPack =
        repository.addCustomSticker(assetUrl, format, width, height, emoji).also {
            cachedStickerState = null
        }

    /**
     * Deletes on the server first. If that throws, the cache is left as it was. On success the
     * sticker is removed from the recent, favorite and usage data of a cached state, if one is
     * loaded.
     */
    suspend fun deleteOwnedSticker(stickerId: String) {
        repository.deleteOwnedSticker(stickerId)
        cachedStickerState?.let { state ->
            cachedStickerState = state.copy(
                recentStickerIds = state.recentStickerIds.filterNot { it == stickerId },
                favoriteStickerIds = state.favoriteStickerIds.filterNot { it == stickerId },
                usageCounts = state.usageCounts.toMutableMap().apply { remove(stickerId) },
            )
        }
    }

    /**
     * Passthrough to the repository; the result type is whatever importTelegramStickerPack
     * returns.
     */
    suspend fun importTelegramStickerPack(url: String) = repository.importTelegramStickerPack(url)

    /**
     * Returns the cached state when present; otherwise loads it and caches only a successful
     * result.
     */
    suspend fun getUserStickerState(): UserStickerState {
        cachedStickerState?.let { return it }
        // A failed load returns an empty state without caching it, so later reads retry and no
        // toggle or usage record saves over the stored state.
        val loaded = runCatching { repository.getUserStickerState() }
            .getOrElse { return UserStickerState(emptyList(), emptyList(), emptyMap()) }
        cachedStickerState = loaded
        return loaded
    }


    // ── Sticker favorites ────────────────────────────────────────────────────

    suspend fun toggleFavoriteSticker(stickerId: String) {
        // The fetched state gets cached below, so later toggles do not fetch again; if the fetch
        // fails, nothing is changed.
        val currentState = cachedStickerState ?: runCatching { repository.getUserStickerState() }
            .getOrElse { return }
        // Toggle: a sticker already in the favorites is removed, any other is added.
        val newFavorites = if (stickerId in currentState.favoriteStickerIds) {
            currentState.favoriteStickerIds - stickerId
        } else {
            currentState.favoriteStickerIds + stickerId
        }
        val newState = currentState.copy(favoriteStickerIds = newFavorites)
        // The cache is updated before the save and keeps the new state even if the save fails,
        // which is swallowed.
        cachedStickerState = newState
        runCatching { repository.updateUserStickerState(newState) }
    }

    /**
     * Runs in its own coroutine, so the send paths that call it do not wait for the fetch or save.
     */
    private fun recordStickerUsage(stickerId: String) {
        scope.launch {
            // If no state is cached yet, it is fetched first; a failed fetch records nothing.
            val currentState = cachedStickerState ?: runCatching { repository.getUserStickerState() }
                .getOrElse { return@launch }
            // Most recent first, without duplicates, capped at 20 entries
            val newRecent = (listOf(stickerId) + currentState.recentStickerIds.filter { it != stickerId }).take(20)
            // Example: recent [a, b, c] and usage of b give [b, a, c], and b's count goes from 2
            // to 3. A sticker used for the first time starts at 1.
            val newUsageCounts = currentState.usageCounts.toMutableMap().apply {
                this[stickerId] = (this[stickerId] ?: 0) + 1
            }
            val newState = currentState.copy(recentStickerIds = newRecent, usageCounts = newUsageCounts)
            cachedStickerState = newState
            runCatching { repository.updateUserStickerState(newState) }
        }
    }

    /**
     * Sends an attachment. With an outbox it is queued as media; otherwise it is uploaded
     * directly, with a placeholder that shows progress.
     */
    fun sendAttachment(
        attachment: AttachmentSelection,
        caption: String?,
        replyToMessageId: String? = null,
        isRoundVideo: Boolean = false,
    ) {
        val live = outbox
        if (live != null) {
            // The round flag is true if either the argument or the selection has it set.
            scope.launch {
                submitMedia(attachment.uri, attachment.mimeType, caption, replyToMessageId, isRoundVideo || attachment.isRoundVideo)
            }
            return
        }
        val requestId = UUID.randomUUID().toString()
        // Saved before the upload starts, so a failed upload can be resent by retryAttachment.
        retrySpecs[requestId] = UploadSpec(
            attachment,
            caption,
            replyToMessageId,
            isRoundVideo,
        )
        // Optimistic placeholder shown until the upload completes
        val optimistic = ChatMessage(
            id = requestId,
            clientRequestId = requestId,
            senderId = "me",
            senderName = "Вы",
            text = caption.orEmpty(),
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sending,
            isMine = true,
            attachmentState = AttachmentState.Uploading(0f),
            attachmentLocalUri = attachment.uri.toString(),
            attachmentMimeType = attachment.mimeType,
            attachmentFileName = attachment.fileName,
            isRoundVideo = isRoundVideo,
            replyToMessageId = replyToMessageId,
        )
        // The placeholder uses the request id as both id and clientRequestId, so progress updates
        // and cancel can find it.
        mergeIncomingMessages(optimistic)
        // The job is stored in uploadJobs so cancelAttachment can stop the upload.
        val uploadJob = scope.launch {
            try {
                val delivered = repository.sendAttachment(
                    threadId = threadId,
                    localUri = attachment.uri,
                    mimeType = attachment.mimeType,
                    text = caption.orEmpty(),
                    clientRequestId = requestId,
                    onProgress = { updateAttachmentState(requestId, AttachmentState.Uploading(it)) },
                    replyToMessageId = replyToMessageId,
                    isRoundVideo = isRoundVideo,
                )
                val deliveredMessage = delivered.toFeatureMessage()
                // After a successful upload nothing is left to retry.
                retrySpecs.remove(requestId)
                mergeIncomingMessages(deliveredMessage)
            } catch (throwable: Exception) {
                if (throwable is CancellationException) throw throwable
                val message = throwable.message?.takeIf { it.isNotBlank() } ?: "Загрузка не удалась"
                // The placeholder stays with a Failed state, and the retry spec is kept. A blank
                // or missing error message becomes a fixed text.
                updateAttachmentState(requestId, AttachmentState.Failed(message))
            } finally {
                // Runs on success, failure and cancellation alike.
                uploadJobs.remove(requestId)
            }
        }
        uploadJobs[requestId] = uploadJob
    }


    /**
     * Resends a failed direct upload with the saved spec. messageId is the original request id and
     * is sent again as clientRequestId. An id without a spec is ignored.
     */
    fun retryAttachment(messageId: String) {
        val spec = retrySpecs[messageId] ?: return
        // The placeholder goes back to 0 % before the new upload starts.
        updateAttachmentState(messageId, AttachmentState.Uploading(0f))
        val job = scope.launch {
            try {
                // Arguments are positional here, in the order threadId, uri, mime type, caption,
                // request id, progress callback, reply id, round flag.
                val sent = repository.sendAttachment(threadId, spec.attachment.uri, spec.attachment.mimeType, spec.caption.orEmpty(), messageId, { fraction ->
                    updateAttachmentState(messageId, AttachmentState.Uploading(fraction))
                },
                    spec.replyToMessageId,
                    spec.isRoundVideo
                ).toFeatureMessage()
                retrySpecs.remove(messageId)
                mergeIncomingMessages(sent)
            } catch (throwable: Exception) {
                if (throwable is CancellationException) throw throwable
                val message = throwable.message?.takeIf { it.isNotBlank() } ?: "Загрузка не удалась"
                updateAttachmentState(messageId, AttachmentState.Failed(message))
            } finally {
                uploadJobs.remove(messageId)
            }
        }
        uploadJobs[messageId] = job
    }

    /**
     * Stops the upload, forgets the retry data and removes the placeholder, which is matched by id
     * and client request id.
     */
    fun cancelAttachment(messageId: String) {
        uploadJobs[messageId]?.cancel()
        uploadJobs.remove(messageId)
        retrySpecs.remove(messageId)
        removeMessage(messageId, clientRequestId = messageId)
    }

    /**
     * Sets the comment count on the message with id postId in the live list only; the journal is
     * not written.
     */
    fun updateChannelPostCommentCount(postId: String, commentCount: Int) {
        applyMessages(updateChatMessage(currentMessages(), postId) { it.copy(commentCount = commentCount) })
    }

    /**
     * Deletes on the server first and removes the message locally only if that call returns.
     * Another user's loaded message fails the require check with IllegalArgumentException before
     * any request. An id not in the window passes the check.
     */
    suspend fun deleteSelectedMessage(messageId: String) {
        val target = currentMessages().firstOrNull { it.id == messageId }
        require(target == null || target.isMine) { "Можно удалять только свои сообщения" }
        repository.deleteMessage(messageId)
        pendingEdits.remove(messageId)
        removeMessage(messageId)
    }

    /**
     * Sends a copy of a loaded message to another chat through targetRepository. Only one kind is
     * sent, in this order: location, poll, sticker, attachment, then plain text.
     */
    suspend fun forwardMessage(targetChatId: String, messageId: String, clientRequestId: String, targetRepository: ChatRepository) {
        val source = currentMessages().firstOrNull { it.id == messageId } ?: error("Сообщение больше недоступно")
        // Expired, unavailable and still-sending messages cannot be forwarded, and
        // IllegalArgumentException is thrown for them.
        require(!source.isExpiredNotice && !source.isContentUnavailable && source.status != MessageStatus.Sending) {
            "Сообщение недоступно для пересылки"
        }
        val location = source.location
        val poll = source.poll
        val sticker = source.sticker
        if (location != null) {
            targetRepository.shareLocation(targetChatId, location.lat, location.lng, location.label.orEmpty(), clientRequestId)
            return
        }
        if (poll != null) {
            // A poll is forwarded as a new poll with the same question, option texts and flags,
            // without any votes.
            targetRepository.createPoll(targetChatId, poll.question, poll.options.map { it.text }, poll.allowsMultiple, poll.isAnonymous, clientRequestId)
            return
        }
        if (sticker != null) {
            // Missing URLs and emoji become empty strings. The flag is true for every format
            // except the static ones ("webp", "png", "static"), including a null format.
            targetRepository.sendSticker(targetChatId, Sticker(sticker.stickerId, sticker.packId, sticker.assetUrl.orEmpty(), sticker.previewUrl.orEmpty(), sticker.emoji.orEmpty(), sticker.format !in listOf("webp", "png", "static")), clientRequestId)
            return
        }
        // Attachments and plain text both get a header line with the sender's name, or the sender
        // id when the name is blank.
        val forwardedText = buildString {
            appendLine("↩ Переслано от ${source.senderName.ifBlank { source.senderId }}:")
            append(source.text)
        }
        val attachmentUrl = source.attachmentLocalUri
        val mimeType = source.attachmentMimeType
        if (attachmentUrl != null && mimeType != null) {
            // A round video is sent with the mime value "round-video" instead of its real type.
            val normalizedMimeType = if (source.isRoundVideo) "round-video" else mimeType
            targetRepository.sendAttachmentByUrl(targetChatId, attachmentUrl, normalizedMimeType, source.attachmentFileName.orEmpty(), forwardedText, clientRequestId)
            return
        }
        targetRepository.sendMessage(targetChatId, forwardedText, clientRequestId)
    }

    /**
     * The typing stop is sent before the scope is cancelled, so the other side is told. The
     * generation bump makes any load that is still finishing drop its result. scope.cancel()
     * cancels the whole scope given to the constructor.
     */
    fun cancel() {
        stopLocalTyping()
        clearTypingUsers()
        loadGeneration += 1L
        scope.cancel()
    }

    /**
     * The id is passed both as message id and as client request id, so an optimistic upload is
     * matched by either value.
     */
    private fun updateAttachmentState(messageId: String, state: AttachmentState) {
        applyMessages(updateChatMessage(currentMessages(), messageId, messageId) { it.copy(attachmentState = state) })
    }

    /**
     * The journal is written as well as the live list, so a page fetched during the change gets
     * the same text after replay.
     */
    private fun updateMessageText(messageId: String, text: String, isEdited: Boolean) {
        journal.record { source ->
            updateChatMessage(source, messageId) { message ->
                message.copy(text = text, isEdited = isEdited)
            }
        }
        applyMessages(updateChatMessage(currentMessages(), messageId) { it.copy(text = text, isEdited = isEdited) })
    }

    /**
     * The journal delete mark comes first; while it stays, later merges and replays keep the id
     * out.
     */
    private fun removeMessage(messageId: String, clientRequestId: String? = null) {
        journal.delete(messageId)
        val remaining = currentMessages().removeChatMessage(messageId, clientRequestId)
        // Pins are matched by id, and also by client request id when one is given.
        val remainingPinned = currentPinnedMessages().filterNot { it.id == messageId || (clientRequestId != null && it.clientRequestId == clientRequestId) }
        applyMessages(remaining, remainingPinned)
    }

    /**
     * A failed read leaves an empty list, so no emoji is disabled.
     */
    fun loadDisabledReactionEmojis() {
        scope.launch {
            _disabledReactionEmojis.value = runCatching {
                repository.getDisabledReactionEmojis(threadId)
            }.getOrDefault(emptyList())
        }
    }

    // Applies the new list at once and rolls back to the previous one if saving fails.
    suspend fun setDisabledReactionEmojis(disabledEmojis: List<String>): List<String> {
        // Saved for rollback if the server rejects the new list.
        val previous = _disabledReactionEmojis.value
        // Duplicates are removed before the value is shown or sent. Example: [😀, 😀, 👍] becomes [😀,
        // 👍].
        val candidate = disabledEmojis.distinct()
        _disabledReactionEmojis.value = candidate
        try {
            val saved = repository.setDisabledReactionEmojis(threadId, candidate).distinct()
            // The server's list, without duplicates, replaces the local one.
            _disabledReactionEmojis.value = saved
            return saved
        } catch (e: Exception) {
            // The earlier list is restored, and the exception is rethrown to the caller.
            _disabledReactionEmojis.value = previous
            throw e
        }
    }

    // Folds a realtime event for this thread into the local state.
    internal fun handleRealtimeEvent(event: RealtimeEvent) {
        // A branch whose chat id does not match makes no change and falls out of the when; the
        // listed non-thread events do nothing.
        when (event) {
            is RealtimeEvent.WallpapersUpdated -> {
                // Wallpaper updates are not filtered by chat id, so every thread reacts to them.
                _serviceEventsRevision.value += 1
                return
            }

            is RealtimeEvent.ChatUpdated -> {
                if (event.chatId == threadId) {
                    _serviceEventsRevision.value += 1
                    return
                }
            }

            is RealtimeEvent.Connected -> {
                // Reconnected: drop the typing state and reload the thread.
                _serviceEventsRevision.value += 1
                clearTypingUsers()
                // The reconnect reload resets receipt state, so reads are decided again from the
                // fresh page.
                reloadAfterReconnect(true)
                return
            }

            is RealtimeEvent.MessageNew -> {
                if (event.chatId == threadId) {
                    val message = event.message
                    // A newer event for the same id cancels any decryption still pending for it.
                    pendingDecryptions.remove(message.id)
                    // A message with neither iv nor encrypted text needs no decryption and is
                    // merged straight away.
                    if (message.iv == null && message.encryptedText == null) {
                        mergeIncomingMessages(toFeatureMessage(message))
                        return
                    }
                    // Pre-increment, so the first ticket is 1 and each event gets its own ticket.
                    val ticket = ++decryptionRevision
                    pendingDecryptions[message.id] = ticket
                    // Cap of 200 pending ids. Example: the 201st encrypted message drops the
                    // oldest pending id and triggers a reload, which gets that message from the
                    // server.
                    if (pendingDecryptions.size > 200) {
                        // Keep the pending set bounded and reload instead.
                        pendingDecryptions.remove(pendingDecryptions.keys.first())
                        reloadAfterReconnect(false)
                    }
                    // Decryption runs in its own coroutine so events keep being handled meanwhile.
                    scope.launch {
                        val featureMessage = toFeatureMessage(
                            message = message,
                            repository = repository
                        )
                        // Merged only if this ticket is still current; a later event, edit, delete
                        // or expiry for the same id removes or replaces it.
                        if (pendingDecryptions[message.id] == ticket) {
                            pendingDecryptions.remove(message.id)
                            mergeIncomingMessages(featureMessage)
                        }
                    }
                    return
                }
            }

            is RealtimeEvent.PrivacyUpdated -> {
                // Privacy changes can change what may be shown, so the thread reloads and resets
                // receipt state.
                reloadAfterReconnect(true)
                return
            }

            is RealtimeEvent.MessagesRead -> {
                if (event.chatId == threadId) {
                    // Confirmed reads are kept so every later applyMessages marks these ids Read
                    // again, even after a reload.
                    confirmedReads += event.messageIds
                    // Oldest ids are dropped first; after 1001 ids the first one received is
                    // removed.
                    while (confirmedReads.size > 1_000) {
                        confirmedReads.remove(confirmedReads.first())
                    }
                    // The journal also gets the Read status, so a page fetched before this event
                    // is corrected when it is applied.
                    journal.record { current ->
                        current.map { message ->
                            if (message.id in event.messageIds) {
                                message.copy(status = MessageStatus.Read)
                            } else message
                        }
                    }
                    // Uses the rank rule, so a status in the live list never moves back.
                    updateMessageStatuses(event.messageIds, MessageStatus.Read)
                    return
                }
            }

            is RealtimeEvent.MessageEdited -> {
                if (event.chatId == threadId) {
                    // Pending work for the id is dropped, so an older decryption or optimistic
                    // edit cannot overwrite this edit.
                    pendingDecryptions.remove(event.messageId)
                    pendingEdits.remove(event.messageId)
                    // A non-null iv marks an encrypted edit, which is picked up by reloading the
                    // page.
                    if (event.iv != null) {
                        // Encrypted edits are picked up by reloading.
                        reloadAfterReconnect(false)
                    } else {
                        // Plain edits are applied to the journal and the live list with the edited
                        // flag set.
                        updateMessageText(event.messageId, event.text, isEdited = true)
                    }
                    return
                }
            }

            is RealtimeEvent.MessageDeleted -> {
                if (event.chatId == threadId) {
                    pendingDecryptions.remove(event.messageId)
                    pendingEdits.remove(event.messageId)
                    // The entry is removed so a failing optimistic delete of the same message does
                    // not restore it.
                    pendingDeletes.remove(event.messageId)
                    removeMessage(event.messageId)
                    return
                }
            }

            is RealtimeEvent.MessageExpired -> {
                // The expired message becomes a tombstone and leaves the pinned list.
                if (event.chatId == threadId) {
                    pendingDecryptions.remove(event.messageId)
                    // The journal records the tombstone, so a page fetched earlier cannot bring
                    // the content back.
                    journal.record { current ->
                        current.map { message ->
                            if (message.id == event.messageId) toExpiredTombstone(message) else message
                        }
                    }
                    // A message that is already a tombstone is left as it is.
                    val stripped = updateChatMessage(currentMessages(), event.messageId) { message ->
                        if (message.isExpiredNotice) message else toExpiredTombstone(message)
                    }
                    // The expired message is dropped from the pins right away instead of waiting
                    // for the next prune.
                    val pinnedRemoved = currentPinnedMessages().filter { it.id != event.messageId }
                    applyMessages(stripped, pinnedRemoved)
                    return
                }
            }

            is RealtimeEvent.ReactionUpdated -> {
                // The event's reactions replace the message's whole list.
                if (event.chatId == threadId) {
                    val reactions = event.reactions.map {
                        Reaction(
                            emoji = it.emoji,
                            count = it.count,
                            userIds = it.userIds
                        )
                    }
                    // Written to the journal for loads in flight and to the live list for the
                    // screen; both are needed.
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
                // The event's poll replaces the stored one, in the journal and in the live list.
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
                // Same double write as the other updates, for the comment count of a channel post.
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
                // Own typing events are ignored, so the user is never shown as typing to
                // themselves.
                if (event.chatId == threadId && event.userId != currentUserId) {
                    upsertTypingUser(event.userId, event.userName)
                    return
                }
            }

            is RealtimeEvent.TypingStop -> {
                // Removal cancels that user's expiry timer as well.
                if (event.chatId == threadId && event.userId != currentUserId) {
                    removeTypingUser(event.userId)
                    return
                }
            }

            is RealtimeEvent.ScheduledUpdated -> {
                // Scheduled changes for this thread refresh both scheduled lists.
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
                    // Refreshes the lists and fires one failure signal for the screen.
                    refreshScheduled()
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

    /**
     * Reloads the window after a reconnect, a privacy change or an overflow of pending
     * decryptions. When resetReceiptState is true, known reads are forgotten and publishing is
     * held until the fresh page is applied.
     */
    internal fun reloadAfterReconnect(resetReceiptState: Boolean = false) {
        if (resetReceiptState) {
            // Forgets every confirmed read; the reloaded page decides them again.
            confirmedReads.clear()
            receiptPolicyRefreshPending = true
        }
        // In jumped mode, reload around the viewport anchor; otherwise load the newest page.
        val reloadAnchor = _isJumpedMode.value
        // In jumped mode the reload centers on the viewport anchor, or on the oldest loaded
        // message when none was reported. Otherwise the anchor is null, for the newest page.
        val anchor = if (reloadAnchor) (viewportAnchor ?: lastMessages.firstOrNull()?.id) else null
        // This replaces any running full load, and stale adjacent loads drop their results.
        val (generation, baseRevision) = beginLoad()
        // Forgetting acknowledgements lets visible messages be acknowledged again after the
        // reload.
        acknowledgedVisible.clear()
        // Re-emit the visible incoming ids so they are acknowledged again.
        val visible = visibleIncoming.value
        // A StateFlow ignores an assignment equal to its current value, so an empty list is set
        // first to make the next assignment a change.
        visibleIncoming.value = emptyList()
        visibleIncoming.value = visible
        loadJob = scope.launch {
            try {
                val page = repository.getMessagePage(
                    threadId = threadId,
                    aroundId = anchor,
                )
                // Errors from either request end in the silent handler below; pins fall back to
                // the page.
                val messages = page.messages.map { it.toFeatureMessage() }
                // Fall back to the page's pinned messages when the pins request fails.
                val pins = runCatching { repository.getPinnedMessages(threadId).map { it.toFeatureMessage() } }
                    .getOrElse { messages.filter { message -> message.isPinned } }
                // Drop the result if a newer load has started.
                if (generation != loadGeneration) return@launch
                setHasOlder(page.hasOlder)
                hasNewer = page.hasNewer
                trimFromStart = true
                // Read marks are kept unless this reload reset receipt state.
                applySnapshot(messages, pins, baseRevision, preserveReadState = !resetReceiptState)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (ignored: Exception) {
                // Load failures are ignored.
            }
        }
    }

    /**
     * Returns the previous list for the replay. Read marks are turned back into Sent when reads
     * are being reset or a receipt reset is pending.
     */
    private fun previousMessages(
        preserveReadState: Boolean,
        current: List<ChatMessage>,
    ): List<ChatMessage> {
        // Example: with preserveReadState true and no pending reset, the list comes back
        // unchanged.
        if (preserveReadState && !receiptPolicyRefreshPending) return current
        // Clear local Read marks so the fresh snapshot decides them again.
        return current.map { message ->
            if (message.status == MessageStatus.Read) message.copy(status = MessageStatus.Sent)
            else message
        }
    }

    /**
     * Applies a freshly fetched page and its pins. The journal is replayed since baseRevision,
     * with the previous lists as the current state. A checkpoint then makes this the new base.
     */
    internal fun applySnapshot(
        messages: List<ChatMessage>,
        pins: List<ChatMessage>,
        baseRevision: Long,
        preserveReadState: Boolean = true,
    ) {
        // current is the previous window, with Read marks cleared when reads are being reset.
        val replayed = journal.replay(
            snapshot = messages,
            since = baseRevision,
            current = previousMessages(preserveReadState, lastMessages),
        )
        // After the replay only entries still pinned are kept, so a local unpin recorded during
        // the fetch keeps its message out of the pins.
        val replayedPins = journal.replay(
            snapshot = pins,
            since = baseRevision,
            current = previousMessages(preserveReadState, lastPins),
        ).filter { it.isPinned }
        applyMessages(replayed, replayedPins)
        // Checkpoint after applying, so the next load counts its local changes from this state.
        journal.checkpoint()
        // Cleared before publishing, so publishOutgoingReads below actually reports.
        receiptPolicyRefreshPending = false
        // Reads were withheld while the refresh was pending; publish them now.
        publishOutgoingReads()
    }

    /**
     * Reports every own message shown as Read. It stays silent while a receipt reset is pending.
     */
    private fun publishOutgoingReads() {
        if (receiptPolicyRefreshPending) return
        onOutgoingReadsObserved?.invoke(
            lastMessages.filter { it.isMine && it.status == MessageStatus.Read }.map { it.id },
        )
    }

    /**
     * Reads return the current lists directly; changes always go through applyMessages.
     */
    internal fun currentMessages(): List<ChatMessage> = lastMessages

    internal fun currentPinnedMessages(): List<ChatMessage> = lastPins

    /**
     * Merges server or optimistic messages into the window. Ids the journal reports as deleted are
     * skipped, and a known edited text is kept over an unedited copy.
     */
    internal fun mergeIncomingMessages(vararg incoming: ChatMessage) {
        // Locally deleted messages are skipped, so a late server copy cannot bring them back.
        val items = incoming.filter { !journal.isDeleted(it.id) }.map { message ->
            val existing = lastMessages.firstOrNull { it.id == message.id }
            // Keep the text and edited flag of a message that is already known as edited.
            if (existing != null && existing.isEdited && !message.isEdited) {
                // Example: the window holds "hello!" marked edited and a copy arrives with "hello"
                // unedited. "hello!" and the edited flag are kept.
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
            // In jumped mode a batch with no id in the window is not shown. hasNewer is set
            // instead so the next newer page fetches it. One known id in the batch lets the whole
            // batch merge.
            hasNewer = true
            return
        }
        // The journal gets the same merge, so a load in flight keeps these messages.
        journal.record { current -> current.reconcileChatMessages(items) }
        val merged = lastMessages.reconcileChatMessages(items)
        // The pins get the raw incoming batch, including messages the journal filter dropped
        // above.
        applyMessages(merged, reconcilePinnedMessages(lastPins, merged, incoming.asList()))
    }

    /**
     * The only writer of lastMessages and lastPins. It caps the window, applies confirmed reads,
     * replaces expired messages with tombstones, publishes reads and rebuilds uiState.
     */
    internal fun applyMessages(
        messages: List<ChatMessage>,
        pinnedMessages: List<ChatMessage> = lastPins,
    ) {
        // Example with a cap of 300: 330 messages with trimFromStart true drop the 30 oldest and
        // set hasOlder. With trimFromStart false they drop the 30 newest, set hasNewer and enter
        // jumped mode.
        val trimmed = (if (messages.size > MAX_WINDOW_MESSAGES) {
            // Trim to the cap and flag the dropped side as older or newer.
            if (trimFromStart) setHasOlder(true) else { hasNewer = true; _isJumpedMode.value = true }
            if (trimFromStart) {
                messages.takeLast(MAX_WINDOW_MESSAGES)
            } else {
                messages.take(MAX_WINDOW_MESSAGES)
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
        // Assigned before publishing, because publishOutgoingReads reads lastMessages.
        lastMessages = swept
        publishOutgoingReads()
        // Drop expired and duplicate pins.
        val retainedPins = pinnedMessages.filterNot(::isExpired).distinctBy { it.id }
        // Pins are kept unsorted here; the copy in uiState is sorted newest first.
        lastPins = retainedPins
        val state = swept.toThreadUiState()
        // Only a Content state carries pins; other states are published as they are.
        _uiState.value = if (state is ChatThreadUiState.Content) {
            state.copy(
                pinnedMessages = retainedPins.sortedByDescending { it.timestamp },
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
            replyToMessageId = null,
            forwardedFrom = null,
            attachmentState = null,
            attachmentLocalUri = null,
            attachmentMimeType = null,
            attachmentFileName = null,
            sticker = null,
            poll = null,
            location = null,
            isExpiredNotice = true,
        )

    /**
     * Runs from the init loop. It re-applies the current lists only when some message or pin has
     * passed its expiresAt, and applyMessages then tombstones or drops them.
     */
    private fun pruneExpiredMessages() {
        val messagesExpired = lastMessages.any { isExpired(it) && !it.isExpiredNotice }
        val pinsExpired = lastPins.any(::isExpired)
        if (!messagesExpired && !pinsExpired) return
        applyMessages(lastMessages, lastPins)
    }

    /**
     * Sets the pin flag in the journal and the live list, then adds or removes the message in the
     * pins.
     */
    private fun setPinnedLocally(messageId: String, isPinned: Boolean) {
        journal.record { list ->
            list.updateChatMessage(messageId) { it.copy(isPinned = isPinned) }
        }
        val messages = currentMessages().updateChatMessage(messageId) { message -> message.copy(isPinned = isPinned) }
        val message = messages.firstOrNull { it.id == messageId }
        // Pinning replaces any older copy of the message with the updated one. Unpinning, or an id
        // not in the window, only removes it from the pins.
        val pinnedMessages = if (isPinned && message != null) {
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
        // Known pins come first; pinned messages from the timeline and from the batch overwrite
        // them by id.
        val pinnedById = current.associateBy { it.id }.toMutableMap()
        for (message in timeline.filter { it.isPinned }) {
            pinnedById[message.id] = message
        }
        for (message in incoming) {
            if (message.isPinned) {
                pinnedById[message.id] = message
                continue
            }
            // An unpinned incoming message is removed only while a local unpin is pending.
            // Otherwise a message missing its pin flag does not unpin it.
            if (pendingPinnedStates[message.id] == false) {
                pinnedById.remove(message.id)
            }
        }
        // The result is sorted newest first.
        return pinnedById.values.sortedByDescending { it.timestamp }
    }

    // A status only moves forward: the higher-ranked of the current and new status wins.
    private fun updateMessageStatuses(messageIds: List<String>, status: MessageStatus) {
        // An empty list changes nothing, so no state is published.
        if (messageIds.isEmpty()) return
        val ids = messageIds.toSet()
        val updated = currentMessages().map { message ->
            if (message.id in ids) {
                // Example: Delivered plus Read becomes Read, and Read plus Delivered stays Read,
                // because the higher rank wins.
                message.copy(status = maxOf(message.status, status, compareBy<MessageStatus> { it.rank }))
            } else {
                message
            }
        }
        applyMessages(updated)
    }

    /**
     * Adds or refreshes a remote typist and restarts that user's expiry timer, so the name
     * disappears after remoteTypingExpiryDelayMs without a stop event.
     */
    private fun upsertTypingUser(userId: String, userName: String) {
        remoteTypingUsers[userId] = userName
        publishTypingUsers()
        // The old timer is cancelled first, so an earlier timer cannot remove a user who is still
        // typing.
        remoteTypingExpiryJobs.remove(userId)?.cancel()
        remoteTypingExpiryJobs[userId] = scope.launch {
            delay(remoteTypingExpiryDelayMs)
            removeTypingUser(userId)
        }
    }

    private fun removeTypingUser(userId: String) {
        remoteTypingExpiryJobs.remove(userId)?.cancel()
        // The list is published only when the user was actually listed.
        if (remoteTypingUsers.remove(userId) != null) {
            publishTypingUsers()
        }
    }

    /**
     * Cancels every timer before clearing, so no timer fires after the reset.
     */
    private fun clearTypingUsers() {
        for (job in remoteTypingExpiryJobs.values) {
            job.cancel()
        }
        remoteTypingExpiryJobs.clear()
        remoteTypingUsers.clear()
        publishTypingUsers()
    }

    private fun publishTypingUsers() {
        // A new list is published, so collectors get a new value even when only the order changed.
        _typingUsers.value = remoteTypingUsers.values.toList()
    }

    /**
     * Cancels the pending stop and sends typing-stop only when a start was sent.
     */
    private fun stopLocalTyping() {
        localTypingStopJob?.cancel()
        localTypingStopJob = null
        if (localTypingActive) {
            emitTypingStop?.invoke(threadId)
            localTypingActive = false
        }
    }

    /**
     * Order used by updateMessageStatuses: Sending 0, Sent 1, Delivered 2, Read 3.
     */
    private val MessageStatus.rank: Int
        get() = when (this) {
            MessageStatus.Sending -> 0
            MessageStatus.Sent -> 1
            MessageStatus.Delivered -> 2
            MessageStatus.Read -> 3
        }


    /**
     * Only the key's presence in pendingDeletes is checked; deleteMessage restores the message it
     * captured itself.
     */
    private data class PendingDelete(
        val message: ChatMessage,
    )

    /**
     * Text and edited flag to restore when an optimistic edit fails.
     */
    private data class PendingEdit(
        val originalText: String,
        val wasEdited: Boolean,
    )

    /**
     * The arguments of a direct upload, kept so retryAttachment can resend it unchanged.
     */
    private data class UploadSpec(
        val attachment: AttachmentSelection,
        val caption: String?,
        val replyToMessageId: String?,
        val isRoundVideo: Boolean,
    )

    private companion object {
        /**
         * Interval of the expiry loop in the init block.
         */
        const val EXPIRY_PRUNE_INTERVAL_MS = 5000L
        const val JUMP_PAGE_SIZE = 50
        const val MAX_SEARCH_MATCHES = 200
        /**
         * Cap on the window. applyMessages trims at this size from the end chosen by
         * trimFromStart.
         */
        const val MAX_WINDOW_MESSAGES = 300
        /**
         * Page size for loadAdjacentPage in both directions.
         */
        const val OLDER_PAGE_SIZE = 30
    }
}
