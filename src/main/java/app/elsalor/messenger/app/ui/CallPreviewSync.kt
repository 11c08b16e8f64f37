package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

suspend fun syncCallPreview(
    callPreview: GroupCallPreviewState?,
    showCallPreview: MutableState<Boolean>,
) {
    // Only an empty participant list hides the preview; null leaves the flag unchanged.
    if (callPreview?.participants?.isEmpty() == true) {
        showCallPreview.value = false
    }
}
