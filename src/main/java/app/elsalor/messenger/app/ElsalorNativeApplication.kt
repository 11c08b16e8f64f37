/*
 * Holds process-wide state for the app: the live call controller, the call session manager, and
 * one realtime client shared by the session that created it. onCreate builds the session manager,
 * then sets up notification channels, the call phone account and the session revocation job, and
 * starts a background retry of deleted-account cleanup. persistedCallSnapshot and
 * queuePendingCallAction both go through callSessionManager, so they work only after onCreate has
 * assigned it. ensureRealtimeClient and clearRealtimeClient lock the application instance, so the
 * client and its key always change together.
 */
package app.elsalor.messenger.app

import android.app.Application
import android.content.Context
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.createRealtimeClient
import app.elsalor.messenger.feature.calls.CallController
import app.elsalor.messenger.feature.calls.CallControllerHolder
import app.elsalor.messenger.feature.calls.PendingCallActionKind
import app.elsalor.messenger.feature.calls.PersistedCallSnapshot
import app.elsalor.messenger.feature.calls.PersistedCallStore
import app.elsalor.messenger.feature.calls.registerCallPhoneAccount
import app.elsalor.messenger.feature.push.NotificationChannels
import app.elsalor.messenger.feature.settings.LanguagePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ElsalorNativeApplication : Application(), CallControllerHolder {
    /**
     * Volatile so a controller set on one thread is seen by readers on others; it is written only
     * through updateActiveCallController.
     */
    @Volatile
    override var activeCallController: CallController? = null
        private set
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var callSessionManager: NativeCallSessionManager
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguagePreferences.wrap(base))
    }

    override val persistedCallSnapshot: PersistedCallSnapshot?
        get() = callSessionManager.readPersistedSnapshot()

    internal fun updateActiveCallController(controller: CallController?) {
        activeCallController = controller
    }

    override fun queuePendingCallAction(callId: String, action: PendingCallActionKind) {
        callSessionManager.queuePendingAction(callId, action)
    }

    @Volatile
    private var activeRealtimeClient: RealtimeClient? = null
    /**
     * Read and written only while holding this object's lock, so it always describes
     * activeRealtimeClient.
     */
    private var realtimeSessionKey: String? = null

    fun ensureRealtimeClient(
        socketBaseUrl: String,
        token: String,
        userId: String,
    ): RealtimeClient? = synchronized(this) {
        // Any change to user, token or URL gives a new key, e.g. user "u1", token "t", URL "s"
        // give "u1:t:s"; a matching key reuses the existing client.
        val newKey = "$userId:$token:$socketBaseUrl"
        val current = activeRealtimeClient
        if (current != null && realtimeSessionKey == newKey) return current
        // Session changed (different user / token / URL) — release the old client
        // and create a new one.
        clearRealtimeClient()
        // The old client is already released here, so a null result leaves both fields null and
        // the caller gets null.
        val client = createRealtimeClient(socketBaseUrl, token, userId) ?: return null
        activeRealtimeClient = client
        realtimeSessionKey = newKey
        return client
    }

    /**
     * Locks the same monitor as synchronized(this), so the nested call from ensureRealtimeClient
     * re-enters it without blocking.
     */
    @Synchronized
    fun clearRealtimeClient() {
        activeRealtimeClient?.release()
        activeRealtimeClient = null
        realtimeSessionKey = null
    }

    override fun onCreate() {
        super.onCreate()
        callSessionManager = NativeCallSessionManager(
            appContext = this,
            persistedCallStore = PersistedCallStore(this),
        )
        NotificationChannels.createAll(this)
        NotificationChannels.ensureBadgeVariants(this)
        registerCallPhoneAccount(this)
        SessionRevocationJob.schedule(this)
        // Retry pending deleted-account cleanup in the background.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            retryDeletedAccountCleanup(this@ElsalorNativeApplication)
        }
    }
}
