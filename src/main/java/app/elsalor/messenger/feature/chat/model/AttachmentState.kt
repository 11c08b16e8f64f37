package app.elsalor.messenger.feature.chat.model

// ────────────────────────────────────────────────────────────────────────────
// Attachment models.
//
// AttachmentState is the upload state of a single attachment.
// ────────────────────────────────────────────────────────────────────────────

sealed class AttachmentState {
    /**
     * Pending is a data object, which gives it value equality and a readable toString like the
     * data classes below.
     */
    data object Pending : AttachmentState()
    data class Uploading(val progress: Float) : AttachmentState()
    data class Uploaded(val url: String) : AttachmentState()
    data class Failed(val error: String) : AttachmentState()
}
