/*
 * One video tile in a group call: a participant, the media source it shows, and a video track that
 * may be null.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.GroupCallParticipant
import io.livekit.android.room.track.VideoTrack

data class GroupVideoTile(
    val key: String,
    val participant: GroupCallParticipant,
    val source: CallMediaSource,
    val track: VideoTrack?,
    val isLocal: Boolean = false,
    val publicationSid: String? = null
)
