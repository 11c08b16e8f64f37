package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ChatThreadController(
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
    internal val journal = ChatSnapshotJournal()

    /**
     * Volatile so a write on one thread is seen by reads on another.
     */
    @Volatile
    private var cachedStickerState: UserStickerState? = null
    private var decryptionRevision = 0L
    internal var hasNewer = false
    internal var loadGeneration = 0L
    private var loadJob: Job? = null
    private var localTypingActive = false
    private var localTypingStopJob: Job? = null
    private var receiptPolicyRefreshPending = false
    private var viewportAnchor: String? = null
    internal val _uiState = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    val uiState: StateFlow<ChatThreadUiState> = _uiState.asStateFlow()

    private val _serviceEventsRevision = MutableStateFlow(0L)
    val serviceEventsRevision: StateFlow<Long> = _serviceEventsRevision.asStateFlow()

    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    val typingUsers: StateFlow<List<String>> = _typingUsers.asStateFlow()

    private val _disabledReactionEmojis = MutableStateFlow<List<String>>(emptyList())
    val disabledReactionEmojis: StateFlow<List<String>> = _disabledReactionEmojis.asStateFlow()

    internal val _isJumpedMode = MutableStateFlow(false)
    val isJumpedMode: StateFlow<Boolean> = _isJumpedMode.asStateFlow()

    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder.asStateFlow()

    internal val _pendingJumpScrollMessageId = MutableStateFlow<String?>(null)
    val pendingJumpScrollMessageId: StateFlow<String?> =
        _pendingJumpScrollMessageId.asStateFlow()

    /**
     * With replay 0, a value emitted while nobody collects is dropped; the single buffer slot lets
     * one emission pass a slow collector without suspending.
     */
    internal val _dateJumpMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val dateJumpMessages: SharedFlow<String> = _dateJumpMessages

    val searchQuery = MutableStateFlow("")

    internal val _filteredMessages = MutableStateFlow<List<ChatSearchMatch>>(emptyList())
    val filteredMessages: StateFlow<List<ChatSearchMatch>> = _filteredMessages.asStateFlow()

    private val olderAvailability = MutableStateFlow(false)

    val hasOlderHistory: StateFlow<Boolean> = olderAvailability.asStateFlow()
    /**
     * Backed by a StateFlow so hasOlderHistory observers see every change made through this
     * property.
     */
    internal var hasOlder: Boolean
        get() = olderAvailability.value
        set(value) {
            olderAvailability.value = value
        }

    suspend fun loadServiceEvents(
        since: Long,
        until: Long,
    ): List<ChatServiceEvent> = repository.getServiceEvents(threadId, since, until)

    internal var trimFromStart: Boolean = true
    internal val pendingDecryptions = linkedMapOf<String, Long>()

    private val confirmedReads = linkedSetOf<String>()

    /** Incoming messages currently on screen. */
    private val visibleIncoming = MutableStateFlow<List<String>>(emptyList())
    internal val acknowledgedVisible = linkedSetOf<String>()

    internal val _searchMatchIndex = MutableStateFlow(-1)

    /** -1 when there are no matches. */
    val searchMatchIndex: StateFlow<Int> = _searchMatchIndex.asStateFlow()

    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessage>>(emptyList())
    val scheduledMessages: StateFlow<List<ScheduledMessage>> =
        _scheduledMessages.asStateFlow()

    private val _scheduledThread = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    val scheduledThread: StateFlow<ChatThreadUiState> = _scheduledThread.asStateFlow()

    private val _scheduledFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val scheduledFailures: SharedFlow<Unit> = _scheduledFailures

    private var lastMessages: List<ChatMessage> = emptyList()
    private var lastPins: List<ChatMessage> = emptyList()

    internal val _outboxItems = MutableStateFlow<List<OutboxOperation>>(emptyList())
    val outboxItems: StateFlow<List<OutboxOperation>> = _outboxItems.asStateFlow()

    private val _operationFailed = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val operationFailed: SharedFlow<Int> = _operationFailed

    private val uploadJobs = mutableMapOf<String, Job>()
    private val pendingEdits = mutableMapOf<String, PendingEdit>()
    private val pendingDeletes = mutableMapOf<String, PendingDelete>()
    private val pendingPinnedStates = mutableMapOf<String, Boolean>()
    private val remoteTypingUsers = linkedMapOf<String, String>()
    private val remoteTypingExpiryJobs = mutableMapOf<String, Job>()
    private val retrySpecs = mutableMapOf<String, UploadSpec>()

    init {
        scope.launch {
            // collectLatest cancels a search still in flight when the query changes, so older
            // results never overwrite newer ones.
            searchQuery.collectLatest { query ->
                _searchMatchIndex.value = -1
                if (query.isBlank()) {
                    _filteredMessages.value = emptyList()
                    return@collectLatest
                }
                _filteredMessages.value =
                    repository.searchMessages(threadId, query, MAX_SEARCH_MATCHES)
            }
        }
        scope.launch {
            // Ids go into acknowledgedVisible before the repository call, so a newer emission that
            // cancels this block never sends them again; confirmedReads and onReadConfirmed only
            // see them once markMessagesRead returns.
            visibleIncoming.collectLatest { messageIds ->
                val unacknowledged = messageIds.filterNot { it in acknowledgedVisible }
                if (unacknowledged.isEmpty()) return@collectLatest
                acknowledgedVisible.addAll(unacknowledged)
                repository.markMessagesRead(threadId, unacknowledged)
                confirmedReads.addAll(unacknowledged)
                onReadConfirmed?.invoke(threadId, unacknowledged.size)
            }
        }
        // Without an outbox, outboxItems stays empty and operationFailed never emits.
        if (outbox != null) {
            scope.launch {
                outbox.observe(outboxDestination).collect { items -> _outboxItems.value = items }
            }
            scope.launch {
                // emit suspends this collector while the buffer is full, which holds back further
                // outbox failures until the UI catches up.
                outbox.failures(outboxDestination).collect { failure -> _operationFailed.emit(failure) }
            }
        }
        loadMessages()
        loadDisabledReactionEmojis()
        if (realtimeEvents != null) {
            scope.launch {
                // Any realtime event for this thread reloads the whole thread, and events for
                // other chats are ignored.
                realtimeEvents.collect { event ->
                    if (event.chatId == threadId) loadMessages()
                }
            }
        }
        // Periodically drop messages whose lifetime has run out.
        scope.launch {
            // Runs until the scope is cancelled; delay is the cancellation point.
            while (true) {
                delay(EXPIRY_PRUNE_INTERVAL_MS)
                pruneExpiredMessages()
            }
        }
    }

    // Cycles through the search matches; -1 when there are none.
    fun searchNext() {
        val matches = filteredMessages.value
        if (matches.isEmpty()) {
            _searchMatchIndex.value = -1
            return
        }
        val cur = _searchMatchIndex.value
        // With 3 matches, index 2 wraps to 0, and -1 (nothing selected yet) starts at 0.
        _searchMatchIndex.value = if (cur in matches.indices) (cur + 1) % matches.size else 0
    }

    fun searchPrevious() {
        val matches = filteredMessages.value
        if (matches.isEmpty()) {
            _searchMatchIndex.value = -1
            return
        }
        val cur = _searchMatchIndex.value
        // Adding matches.size keeps the remainder non-negative, because Kotlin's % takes the sign
        // of the dividend: with 3 matches, index 0 goes to (-1 + 3) % 3 = 2.
        _searchMatchIndex.value =
            if (cur in matches.indices) ((cur - 1) + matches.size) % matches.size
            else matches.lastIndex
    }

    // Cancels the running load and starts a new generation; returns it with a journal checkpoint.
    private fun beginLoad(): Pair<Long, Long> {
        loadJob?.cancel()
        // The cancelled job may never clear its own loading flag, so it is reset here.
        _isLoadingOlder.value = false
        // Each load gets a higher generation, so results from a superseded load can be told apart
        // by comparing numbers.
        loadGeneration += 1
        return loadGeneration to journal.checkpoint()
    }

    private companion object {
        const val EXPIRY_PRUNE_INTERVAL_MS = 5000L
        const val JUMP_PAGE_SIZE = 50
        const val MAX_SEARCH_MATCHES = 200
        const val MAX_WINDOW_MESSAGES = 300
        const val OLDER_PAGE_SIZE = 30
    }
}
