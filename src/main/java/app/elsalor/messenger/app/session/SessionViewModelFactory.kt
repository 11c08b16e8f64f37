/*
 * Builds the session view model and hands it Android-backed callbacks, so the view model itself
 * only receives lambdas and plain values. The auth repository gets a hook that unregisters a push
 * token against the environment's API base URL. Each avatar upload creates a fresh chat repository
 * with the access token passed to it. Session teardown leaves any group call, clears the call
 * controller state and the realtime client, removes notifications, sends a package-scoped
 * call-cancel broadcast and stops the call foreground service. Revocation retries and
 * deleted-account cleanup go to separate helpers.
 */
package app.elsalor.messenger.app.session

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.SessionRevocationJob
import app.elsalor.messenger.app.auth.GoogleIdentity
import app.elsalor.messenger.app.clearDeletedAccount
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.repository.createAuthRepository
import app.elsalor.messenger.data.chat.repository.createChatRepository
import app.elsalor.messenger.feature.calls.CallForegroundService
import app.elsalor.messenger.feature.calls.GroupCallControllerRegistry
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.feature.push.PushRegistrar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionViewModelFactory(
    private val context: Context,
    private val environment: AppEnvironment,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never consulted: every call yields a SessionViewModel, which is why the result
     * is cast to T without a check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // clearLocalPresentationState casts this to ElsalorNativeApplication, so the application
        // class must be that type.
        val appContext = context.applicationContext
        // The account-deleted message is read from resources once, here, while the other arguments
        // are lambdas that run only when the view model invokes them. The avatar uploader passes
        // an empty progress callback, so upload progress is dropped.
        return SessionViewModel(
            authRepository = createAuthRepository(context, environment, { token ->
                PushRegistrar.unregister(context, environment.apiBaseUrl, token)
            }),
            environment = environment,
            avatarUploader = { accessToken, uri, mimeType ->
                val repository = createChatRepository(
                    context = appContext,
                    apiBaseUrl = environment.apiBaseUrl,
                    token = accessToken,
                )
                repository.uploadMedia(uri, mimeType) { }
            },
            avatarMimeTypeResolver = { uri -> appContext.contentResolver.getType(uri) },
            clearGoogleCredentialState = {
                GoogleIdentity(
                    context = appContext,
                    webClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID,
                ).clearCredentialState()
            },
            onSessionEnded = {
                PushPreferences.deactivateSession(context)
                val nativeApplication = appContext as ElsalorNativeApplication
                GroupCallControllerRegistry.current?.leaveCall()
                nativeApplication.callSessionManager.clearController()
                nativeApplication.callSessionManager.persistedCallStore.clearSnapshot()
                nativeApplication.callSessionManager.persistedCallStore.clearPendingAction()
                nativeApplication.clearRealtimeClient()
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                // Invalidate every pending intent of the shown notifications before removing them.
                notificationManager.activeNotifications.forEach { statusBarNotification ->
                    statusBarNotification.notification.contentIntent?.cancel()
                    // Full-screen intents are cancelled too, so a pending full-screen launch can
                    // no longer fire after the session ends.
                    statusBarNotification.notification.fullScreenIntent?.cancel()
                    // Notifications without buttons have no actions array, hence the safe call
                    // before iterating.
                    statusBarNotification.notification.actions?.forEach { action ->
                        action.actionIntent?.cancel()
                    }
                }
                notificationManager.cancelAll()
                context.sendBroadcast(
                    Intent("app.elsalor.messenger.calls.action.CALL_CANCELLED")
                        .setPackage(context.packageName),
                )
                context.stopService(Intent(context, CallForegroundService::class.java))
            },
            scheduleRevocationRetry = { SessionRevocationJob.schedule(context) },
            onAccountDeleted = { userId ->
                withContext(Dispatchers.IO) {
                    // The cleanup runs on Dispatchers.IO, keeping it off the caller's dispatcher,
                    // and this callback suspends until it completes.
                    clearDeletedAccount(context, environment.apiBaseUrl, userId)
                }
            },
            accountDeletedMessage = context.getString(R.string.shell_account_deleted),
        ) as T
    }
}
