/*
 * Pairs a participant sid with an optional bitmap preview.
 */
package app.elsalor.messenger.feature.calls

import android.graphics.Bitmap

data class PausedScreenShare(
    val participantSid: String,
    val preview: Bitmap?,
)
