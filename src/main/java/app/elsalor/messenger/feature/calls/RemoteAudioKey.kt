/*
 * Map key for per-peer audio levels, compared field by field as a data class.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

data class RemoteAudioKey(
    val identity: String,
    val source: CallMediaSource,
    val unknownSid: String? = null,
)
