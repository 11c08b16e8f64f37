/*
 * Shows a full-screen call UI over the lock screen, either for an incoming call alert or for a
 * call already in progress, and hands answer or reject taps off to the main activity. Each intent
 * is first checked against the accepted push recipient. It is then either handled as a
 * notification action or parsed into incoming-call extras, which must match the currently active
 * alert. The extras live in Compose state, so an intent delivered later through onNewIntent
 * recomposes the host with the new call. The host polls the application for a controller that owns
 * the call, shows the incoming or restoring screen meanwhile, and finishes the activity once
 * neither the alert nor a restorable snapshot remains.
 */
package app.elsalor.messenger.app

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme
import app.elsalor.messenger.core.designsystem.theme.ElsalorThemeVariant
import app.elsalor.messenger.feature.calls.PendingCallActionKind
import app.elsalor.messenger.feature.push.IncomingCallAlerts
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.feature.settings.AppearancePreferences
import app.elsalor.messenger.feature.settings.AppearanceThemeMode
import app.elsalor.messenger.feature.settings.LanguagePreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.feature.calls.CallScreenHost
import app.elsalor.messenger.feature.calls.CallTerminalScreen
import app.elsalor.messenger.feature.calls.IncomingCallScreen
import app.elsalor.messenger.feature.calls.isRestorable
import kotlinx.coroutines.delay

class CallActivity : ComponentActivity() {
    /**
     * Holds the extras for the incoming call on screen, or null. Because it is Compose state,
     * writes from onNewIntent recompose CallActivityHost, and the receiver compares its callId
     * with cancelled calls.
     */
    private val incomingCallExtras = mutableStateOf<IncomingCallExtras?>(null)

    /**
     * Registered in onCreate and unregistered in onDestroy. It finishes the activity only when the
     * cancelled callId equals the one on screen.
     */
    private val callCancelledReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Only a broadcast addressed to an accepted account may dismiss the call.
            val pushRecipient = intent.getStringExtra("push_recipient_id") ?: return
            if (!PushPreferences.acceptsRecipient(ctx, pushRecipient)) return
            val cancelledCallId = intent.getStringExtra("call_id") ?: return
            val nativeApp = applicationContext as ElsalorNativeApplication
            val activeCallState = nativeApp.activeCallController?.state?.value
            // Once the call is connecting or active, the controller drives the UI, so a late
            // cancellation for the ringing phase must not close the screen.
            if (activeCallState is CallState.Active || activeCallState is CallState.Connecting) return
            if (incomingCallExtras.value?.callId == cancelledCallId) {
                finish()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before any resources are read, so strings here, including
        // those in the Compose UI, follow the language from LanguagePreferences.
        super.attachBaseContext(LanguagePreferences.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drop the call screen for a recipient that is not accepted.
        // Checked before any call UI is shown.
        val pushRecipient = intent.getStringExtra("push_recipient_id")
        if (pushRecipient != null && !PushPreferences.acceptsRecipient(this, pushRecipient)) {
            finish()
            return
        }
        enableEdgeToEdge()
        enableShowWhenLocked()
        registerCallCancelledReceiver()
        if (handleNotificationAction(intent)) return // finishes for answer/reject
        // This is null when the intent has no call_id or the active alert belongs to a different
        // call.
        incomingCallExtras.value = parseIncomingExtras(intent, this)
        // If the notification said "incoming call" but validation filtered it out, close
        // this activity.
        if (intent.hasExtra("caller_name") && incomingCallExtras.value == null) {
            finish()
            return
        }
        val nativeApp = applicationContext as ElsalorNativeApplication
        setContent {
            // Runtime appearance override (System/Light/Dark/Night/Sepia + accent).
            val themeMode = remember { AppearancePreferences.themeMode(applicationContext) }
            val appAccent = remember { AppearancePreferences.accent(applicationContext) }
            val textSizeOption = remember { AppearancePreferences.textSize(applicationContext) }
            val systemDark = isSystemInDarkTheme()
            // System follows the device dark setting. For example, Night gives darkTheme true with
            // the Night variant, while Sepia gives darkTheme false.
            val variant = when (themeMode) {
                AppearanceThemeMode.System -> if (systemDark) ElsalorThemeVariant.Dark else ElsalorThemeVariant.Light
                AppearanceThemeMode.Light -> ElsalorThemeVariant.Light
                AppearanceThemeMode.Dark -> ElsalorThemeVariant.Dark
                AppearanceThemeMode.Night -> ElsalorThemeVariant.Night
                AppearanceThemeMode.Sepia -> ElsalorThemeVariant.Sepia
            }
            ElsalorTheme(
                darkTheme = variant == ElsalorThemeVariant.Dark || variant == ElsalorThemeVariant.Night,
                variant = variant,
                accent = appAccent,
            ) {
                val baseDensity = LocalDensity.current
                // Only fontScale is multiplied, so text grows while dp sizes stay the same. With a
                // device fontScale of 1.0 and a text size scale of 1.2, text renders at 1.2 while
                // density is unchanged.
                val scaledDensity = remember(baseDensity) {
                    Density(
                        density = baseDensity.density,
                        fontScale = baseDensity.fontScale * textSizeOption.scale,
                    )
                }
                CompositionLocalProvider(LocalDensity provides scaledDensity) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        // These lambdas route button taps back into the activity, so taps on the
                        // screen take the same answer and reject path as notification actions.
                        CallActivityHost(
                            nativeApp,
                            incomingCallExtras.value,
                            { answerFromExtras(it) },
                            { rejectFromExtras(it) },
                            { finish() },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Ignore intents for a recipient that is not accepted.
        val pushRecipient = intent.getStringExtra("push_recipient_id")
        // Returns without setIntent, so both the stored intent and the call on screen stay
        // unchanged.
        if (pushRecipient != null && !PushPreferences.acceptsRecipient(this, pushRecipient)) return
        setIntent(intent)
        if (handleNotificationAction(intent)) return
        incomingCallExtras.value = parseIncomingExtras(intent, this)
    }

    /**
     * Returns true only when the intent has a known action and its extras parse; by then
     * answerFromExtras or rejectFromExtras has finished the activity, so callers stop. An unknown
     * action or a stale alert returns false, and the intent is treated as a normal launch.
     */
    private fun handleNotificationAction(intent: Intent?): Boolean {
        val action = intent?.getStringExtra("notification_action") ?: return false
        val extras = parseIncomingExtras(intent, this) ?: return false
        when (action) {
            "notification_answer" -> answerFromExtras(extras)
            "notification_reject" -> rejectFromExtras(extras)
            else -> return false
        }
        return true
    }

    /**
     * Queues the answer with the session manager instead of answering here. It then clears the
     * alert, asks to dismiss the keyguard, and opens the main activity on the call destination
     * before closing itself.
     */
    private fun answerFromExtras(extras: IncomingCallExtras) {
        val nativeApp = applicationContext as ElsalorNativeApplication
        nativeApp.callSessionManager.queuePendingAction(extras.callId, PendingCallActionKind.Answer)
        IncomingCallAlerts.dismiss(this, extras.callId)
        dismissKeyguard()
        launchMainActivityForCall(extras.callId)
        finish()
    }

    /**
     * Mirrors answerFromExtras but skips dismissing the keyguard, so rejecting from the lock
     * screen leaves the device locked.
     */
    private fun rejectFromExtras(extras: IncomingCallExtras) {
        val nativeApp = applicationContext as ElsalorNativeApplication
        nativeApp.callSessionManager.queuePendingAction(extras.callId, PendingCallActionKind.Reject)
        IncomingCallAlerts.dismiss(this, extras.callId)
        launchMainActivityForCall(extras.callId)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that was never registered throws. That happens when onCreate
        // returned early at the recipient check, before registration, so the exception is
        // swallowed.
        try { unregisterReceiver(callCancelledReceiver) } catch (_: Exception) {}
    }

    private fun dismissKeyguard() {
        val km = getSystemService(KeyguardManager::class.java)
        // No callback is passed, so the flow neither waits for nor reacts to the unlock result.
        km.requestDismissKeyguard(this, null)
    }

    private fun launchMainActivityForCall(callId: String) {
        // Can be null when the package has no launch activity; then nothing is started, yet the
        // caller still finishes.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.putExtra("destination", "call")
            intent.putExtra("call_id", callId)
            // CLEAR_TOP together with SINGLE_TOP reuses an existing main activity instance and
            // delivers these extras through its onNewIntent, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    private fun registerCallCancelledReceiver() {
        val filter = IntentFilter("app.elsalor.messenger.calls.action.CALL_CANCELLED")
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callCancelledReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(callCancelledReceiver, filter)
        }
    }

    private fun enableShowWhenLocked() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases use the
        // deprecated window flags for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    companion object {
        const val EXTRA_CALL_TITLE = "call_title"
    }
}

/**
 * Only call_id and call_type are read from the intent; the caller name comes from the active
 * alert. The result is null unless that alert has the same callId. A call_type of "video" maps to
 * Video, and any other value, or none, maps to Audio.
 */
internal fun parseIncomingExtras(intent: Intent?, context: Context): IncomingCallExtras? {
    val callId = intent?.getStringExtra("call_id") ?: return null
    val alert = IncomingCallAlerts.active(context)
        ?.takeIf { it.callId == callId }
        ?: return null
    val callerName = alert.callerName
    val callType = intent.getStringExtra("call_type")
        ?.let { if (it == "video") CallType.Video else CallType.Audio }
        ?: CallType.Audio
    return IncomingCallExtras(callId = callId, callerName = callerName, callType = callType)
}

@Composable
internal fun CallActivityHost(
    application: ElsalorNativeApplication,
    extras: IncomingCallExtras?,
    onAnswerFromExtras: (IncomingCallExtras) -> Unit,
    onRejectFromExtras: (IncomingCallExtras) -> Unit,
    onFinish: () -> Unit
) {
    // Starts with the application's active controller. It is dropped when extras name a call that
    // the controller's state does not own; with no extras, any active controller is used.
    val controller = remember {
        mutableStateOf(
            application.activeCallController?.takeUnless { activeController ->
                extras != null && !activeController.state.value.ownsCall(extras.callId)
            }
        )
    }
    // Starts in restoring mode when a persisted snapshot is restorable, so the restoring screen
    // appears before the first poll.
    val restoring = remember {
        mutableStateOf(application.callSessionManager.readPersistedSnapshot()?.isRestorable() == true)
    }

    // Keyed on callId, so a new incoming call from onNewIntent restarts polling with a fresh
    // deadline.
    LaunchedEffect(application, extras?.callId) {
        // Poll for a controller that owns this call. Without one, keep waiting while the incoming
        // alert is still active, or while a restorable snapshot exists until the deadline passes.
        val deadline = System.currentTimeMillis() + CONTROLLER_WAIT_TIMEOUT_MS
        while (true) {
            val currentController = application.activeCallController?.takeUnless { activeController ->
                extras != null && !activeController.state.value.ownsCall(extras.callId)
            }
            controller.value = currentController
            if (currentController != null) {
                restoring.value = false
                return@LaunchedEffect
            }

            // With extras the deadline never applies. Polling continues as long as the alert still
            // matches, and the activity ends once the alert is gone or replaced.
            if (extras != null) {
                val currentAlert = IncomingCallAlerts.active(application)
                if (currentAlert?.callId != extras.callId) {
                    onFinish()
                    return@LaunchedEffect
                }
                delay(CONTROLLER_POLL_INTERVAL_MS)
                continue
            }

            val snapshot = application.callSessionManager.readPersistedSnapshot()
            val timedOut = System.currentTimeMillis() >= deadline
            val stillRestorable = snapshot?.isRestorable() == true
            // For example, with a restorable snapshot, restoring stays true at 1 s. Once 5 s have
            // passed, timedOut turns it false and the branch below finishes.
            restoring.value = stillRestorable && !timedOut

            if (snapshot == null || !stillRestorable || timedOut) {
                // Clears the snapshot that ended this wait, so a later launch does not try to
                // restore it again.
                if (snapshot != null) application.callSessionManager.persistedCallStore.clearSnapshot()
                onFinish()
                return@LaunchedEffect
            }

            delay(CONTROLLER_POLL_INTERVAL_MS)
        }
    }

    val liveController = controller.value
    // Checked in order: controller, then incoming call, then restoring. The empty else leaves only
    // the surface showing until onFinish closes the activity.
    when {
        liveController != null -> {
            CallScreenHost(
                controller = liveController,
                onFinish = onFinish,
                modifier = Modifier.fillMaxSize(),
            )
        }
        extras != null -> {
            IncomingCallScreen(
                info = CallInfo(
                    callId = extras.callId,
                    remoteUserId = "",
                    remoteName = extras.callerName,
                    remoteAvatarUrl = null,
                    callType = extras.callType,
                    participantRole = CallParticipantRole.Callee
                ),
                autoAnswer = false,
                onAccept = { onAnswerFromExtras(extras) },
                onReject = { onRejectFromExtras(extras) },
                modifier = Modifier.fillMaxSize()
            )
        }
        restoring.value -> {
            CallTerminalScreen(
                title = stringResource(R.string.call_activity_restoring_title),
                message = stringResource(R.string.call_activity_restoring_message),
                modifier = Modifier.fillMaxSize()
            )
        }
        else -> {
        }
    }
}

// Internal helpers ---------

private fun CallState.ownsCall(callId: String): Boolean = when (this) {
    is CallState.Incoming -> info.callId == callId
    is CallState.Outgoing -> info.callId == callId
    is CallState.Connecting -> info.callId == callId
    is CallState.Active -> info.callId == callId
    is CallState.Restoring -> info.callId == callId
    else -> false
}

/**
 * Polling every 250 ms against the 5000 ms limit allows about 20 checks before a restorable
 * snapshot without a controller is given up.
 */
private const val CONTROLLER_POLL_INTERVAL_MS = 250L

private const val CONTROLLER_WAIT_TIMEOUT_MS = 5_000L
