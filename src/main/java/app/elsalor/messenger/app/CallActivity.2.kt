package app.elsalor.messenger.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.feature.calls.CallScreenHost
import app.elsalor.messenger.feature.calls.CallTerminalScreen
import app.elsalor.messenger.feature.calls.IncomingCallScreen
import app.elsalor.messenger.feature.calls.isRestorable
import app.elsalor.messenger.feature.push.IncomingCallAlerts
import kotlinx.coroutines.delay

internal fun parseIncomingExtras(intent: Intent?, context: Context): IncomingCallExtras? {
    val callId = intent?.getStringExtra("call_id") ?: return null
    // A stale or replayed intent whose call is no longer the active alert yields null, so no
    // incoming screen is shown for it. The caller name comes from the alert, not the intent.
    val alert = IncomingCallAlerts.active(context)
        ?.takeIf { it.callId == callId }
        ?: return null
    val callerName = alert.callerName
    // A missing or unrecognised call_type falls back to audio; only the exact value "video"
    // selects video.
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
    // With extras, an existing controller is used only if its state owns that call id. Without
    // extras, any active controller is taken.
    val controller = remember {
        mutableStateOf(
            application.activeCallController?.takeUnless { activeController ->
                extras != null && !activeController.state.value.ownsCall(extras.callId)
            }
        )
    }
    val restoring = remember {
        mutableStateOf(application.callSessionManager.readPersistedSnapshot()?.isRestorable() == true)
    }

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

            // The incoming path has no deadline: it waits as long as the alert for this call stays
            // active, and finishes once the alert is gone or replaced.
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
            // The deadline applies only to restoring. At 250 ms per poll and 5 000 ms total, that
            // is about 20 checks before giving up.
            val timedOut = System.currentTimeMillis() >= deadline
            val stillRestorable = snapshot?.isRestorable() == true
            restoring.value = stillRestorable && !timedOut

            if (snapshot == null || !stillRestorable || timedOut) {
                // Clearing the snapshot when giving up means the next launch does not start in the
                // restoring state again for the same session.
                if (snapshot != null) application.callSessionManager.persistedCallStore.clearSnapshot()
                onFinish()
                return@LaunchedEffect
            }

            delay(CONTROLLER_POLL_INTERVAL_MS)
        }
    }

    val liveController = controller.value
    when {
        liveController != null -> {
            CallScreenHost(
                controller = liveController,
                onClose = onFinish,
                modifier = Modifier.fillMaxSize(),
                onAuthRecovery = onFinish
            )
        }
        extras != null -> {
            IncomingCallScreen(
                call = CallInfo(
                    callId = extras.callId,
                    conversationId = "",
                    peerDisplayName = extras.callerName,
                    peerAvatarUrl = null,
                    type = extras.callType,
                    participantRole = CallParticipantRole.Callee
                ),
                videoEnabled = false,
                onAccept = { onAnswerFromExtras(extras) },
                onRejectNotNow = { onRejectFromExtras(extras) },
                modifier = Modifier.fillMaxSize()
            )
        }
        // Reached only with no controller and no extras. When nothing applies, the screen stays
        // empty until onFinish runs.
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

private const val CONTROLLER_POLL_INTERVAL_MS = 250L

private const val CONTROLLER_WAIT_TIMEOUT_MS = 5_000L
