/*
 * Joins a group call from its preview. It refreshes the preview, and if participants remain, it
 * hides the preview and enters the call as an audio, non-creator participant. Otherwise it records
 * whether the refresh failed.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.navigation.AppRoute

import kotlin.Triple

suspend fun joinGroupCallPreview(
    callPreview: GroupCallPreviewState,
    currentRoute: AppRoute.Chat,
    joiningPreview: MutableState<Boolean>,
    joinPreviewFailed: MutableState<Boolean>,
    showCallPreview: MutableState<Boolean>,
    navState: MainShellState,
    context: Context,
    groupCallPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingInstance: MutableState<String?>,
    pendingGroupCall: MutableState<Triple<String, CallType, Boolean>?>,
) {
    // The failure flag is cleared first so that a failure from an earlier attempt is not shown
    // while this one runs.
    joiningPreview.value = true
    joinPreviewFailed.value = false
    try {
        val hasParticipants = callPreview.refresh()
        if (hasParticipants) {
            showCallPreview.value = false
            enterGroupCall(
                navState = navState,
                context = context,
                groupCallPermissionLauncher = groupCallPermissionLauncher,
                pendingInstance = pendingInstance,
                pendingGroupCall = pendingGroupCall,
                chatId = currentRoute.chatId,
                callType = CallType.Audio,
                isCreator = false,
            )
        } else {
            joinPreviewFailed.value = callPreview.failed
        }
    } finally {
        // Runs in finally so the joining flag is cleared even when refresh or enterGroupCall
        // throws.
        joiningPreview.value = false
    }
}
