package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

suspend fun syncCallPreview(
    callPreview: GroupCallPreviewState?,
    showCallPreview: MutableState<Boolean>,
) {
    // An empty participant list hides the preview and a non-empty one shows it; null leaves the
    // flag unchanged.
    callPreview ?: return
    showCallPreview.value = callPreview.participants.isNotEmpty()
}
