package app.elsalor.messenger.app

import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.feature.calls.CallController
import app.elsalor.messenger.feature.calls.PendingCallAction
import app.elsalor.messenger.feature.calls.PendingCallActionKind
import app.elsalor.messenger.feature.calls.PersistedCallSnapshot
import app.elsalor.messenger.feature.calls.PersistedCallStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * Создаёт [CallController] один раз на сессию (пользователь + токен) и хранит его
 * в [appContext]; при смене сессии старый контроллер отменяется и создаётся новый.
 * Тот же инстанс доступен через [CallControllerHolder.activeCallController].
 */
class NativeCallSessionManager(
    private val appContext: ElsalorNativeApplication,
    val persistedCallStore: PersistedCallStore,
) {
    /**
     * Key of the session that built the current controller, or null when none is registered.
     */
    private var sessionKey: String? = null

    val activeController: CallController? get() = appContext.activeCallController

    fun readPersistedSnapshot(): PersistedCallSnapshot? = persistedCallStore.readSnapshot()

    fun ensureController(
        signalingClient: CallSignalingClient,
        currentUserId: String,
        currentUserName: String,
        currentUserAvatar: String?,
        apiBaseUrl: String,
        authToken: String,
        scope: CoroutineScope,
        realtimeEvents: SharedFlow<RealtimeEvent>,
    ): CallController {
        // Only the user id and token form the key. A change in URL, name, avatar, scope or
        // signaling client alone returns the existing controller.
        val key = "$currentUserId:$authToken"
        val existing = appContext.activeCallController
        if (existing != null && sessionKey == key) {
            // Отложенное действие могло быть поставлено в очередь уже после
            // создания контроллера — выполнить его здесь.
            existing.flushPendingAction()
            return existing
        }

        // The previous controller is cancelled and unregistered first, so at most one controller
        // is ever registered.
        clearController()
        // The stored call state belongs to this session; another session's is dropped here.
        persistedCallStore.bindSession(currentUserId, authToken)
        val fresh = CallController(
            signalingClient = signalingClient,
            currentUserId = currentUserId,
            currentUserName = currentUserName,
            currentUserAvatar = currentUserAvatar,
            appContext = appContext,
            apiBaseUrl = apiBaseUrl,
            authToken = authToken,
            scope = scope,
            realtimeEvents = realtimeEvents,
            persistedCallStore = persistedCallStore,
        )
        // The key is set and the controller registered before flushing. queuePendingAction calls
        // from this point on then reach the new controller.
        sessionKey = key
        appContext.updateActiveCallController(fresh)
        fresh.flushPendingAction()
        return fresh
    }

    fun clearController() {
        // cancel runs before the reference is dropped. Resetting sessionKey makes the next
        // ensureController always build a new controller.
        appContext.activeCallController?.cancel()
        appContext.updateActiveCallController(null)
        sessionKey = null
    }

    fun queuePendingAction(callId: String, action: PendingCallActionKind) {
        // The action is persisted first so it survives when no controller exists yet.
        // ensureController flushes it once one is created.
        persistedCallStore.writePendingAction(PendingCallAction(callId, action))
        // Если контроллер уже существует — выполнить действие сразу.
        appContext.activeCallController?.flushPendingAction()
    }

    fun clearPendingAction() {
        persistedCallStore.clearPendingAction()
    }
}
