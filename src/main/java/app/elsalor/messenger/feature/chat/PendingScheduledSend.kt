package app.elsalor.messenger.feature.chat

import android.net.Uri
import app.elsalor.messenger.core.common.model.Sticker

/**
 * Each case carries only what one kind of send needs; Attachments pairs each selection with two
 * strings, the second nullable.
 */
private sealed interface PendingScheduledSend {
    data class Text(val text: String, val reply: String?) : PendingScheduledSend
    data class Attachments(val items: List<Triple<AttachmentSelection, String, String?>>) : PendingScheduledSend
    data class StickerSend(val sticker: Sticker) : PendingScheduledSend
    data class Voice(val uri: Uri) : PendingScheduledSend
    data class Round(val uri: Uri) : PendingScheduledSend
}
