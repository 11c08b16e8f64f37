/*
 * Wraps a camera toggle so that turning the camera on first makes sure the CAMERA permission is
 * held. The returned lambda toggles at once when the camera is on or the permission is already
 * granted. Otherwise it records the session and launches the system request. The result callback
 * reads the latest session, enabled flag and toggle, and applies the toggle only when the grant is
 * for that same session and the camera is still off.
 */
package app.elsalor.messenger.feature.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
internal fun rememberCallCameraToggle(enabled: Boolean, sessionId: String?, toggle: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // Held as updated state so the once-remembered launcher callback sees current values rather
    // than those from its first composition.
    val currentSessionId = rememberUpdatedState(sessionId)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentToggle = rememberUpdatedState(toggle)
    // Session for which a camera permission request is pending, if any.
    val requestedSessionId = rememberSaveable { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        remember(requestedSessionId, currentSessionId, currentEnabled, currentToggle) {
            { granted ->
                val requested = requestedSessionId.value
                // Cleared before the check so a denied or stale result still allows a later
                // request.
                requestedSessionId.value = null
                if (canApplyCameraPermission(requested, currentSessionId.value, granted, currentEnabled.value)) currentToggle.value()
            }
        },
    )
    return remember(enabled, context, toggle, sessionId, requestedSessionId, launcher) {
        {
            when {
                // When enabled, the toggle turns the camera off, which needs no permission.
                enabled || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> toggle()
                // With no session, or a request already pending, the tap does nothing.
                sessionId != null && requestedSessionId.value == null -> {
                    requestedSessionId.value = sessionId
                    launcher.launch(Manifest.permission.CAMERA)
                }
            }
        }
    }
}

/**
 * Example: a request made for session "a" that is granted after the session became "b", or after
 * the camera was enabled, returns false.
 */
internal fun canApplyCameraPermission(requestedSessionId: String?, currentSessionId: String?, granted: Boolean, currentEnabled: Boolean): Boolean =
    granted && !currentEnabled && requestedSessionId != null && requestedSessionId == currentSessionId
