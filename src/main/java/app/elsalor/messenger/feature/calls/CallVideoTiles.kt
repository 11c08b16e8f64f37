/*
 * Turns call participants and their media state into an ordered list of video tiles. Each
 * participant always gets one camera tile, followed by one tile per screen-share publication.
 * directVideoTiles builds participant records for a one-to-one call from media state and then
 * sends them through groupVideoTiles, so both paths build tiles the same way. Keys join user id,
 * source and publication sid, for example "u1:camera" or "u1:screen:s1".
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.GroupCallParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal fun groupVideoTiles(
    participants: List<GroupCallParticipant>,
    currentUserId: String,
    media: CallMediaState<Track>,
): List<GroupVideoTile> = participants.flatMap { participant ->
    val participantMedia = if (participant.userId == currentUserId) media.local
    else media.remote[participant.userId]
    listOf(
        GroupVideoTile(
            key = "${participant.userId}:camera",
            participant = participant,
            source = CallMediaSource.Camera,
            track = participantMedia?.availableTrack(CallMediaSource.Camera) as? VideoTrack,
            isLocal = participant.userId == currentUserId,
        ),
    ) + (participantMedia?.publications(CallMediaSource.ScreenVideo)
        ?: emptyList())
        .map { publication ->
            GroupVideoTile(
                key =
                    "${participant.userId}:screen:${publication.state.publicationSid}",
                participant = participant,
                source = CallMediaSource.ScreenVideo,
                track = publication.availableTrack as? VideoTrack,
                isLocal = participant.userId == currentUserId,
                publicationSid = publication.state.publicationSid,
            )
        }
}

internal fun directVideoTiles(
    info: CallInfo,
    media: CallMediaState<Track>,
    localMuted: Boolean,
    localVideoEnabled: Boolean,
    localName: String,
    localAvatarUrl: String? = null,
): List<GroupVideoTile> {
    // The local participant comes first, then one entry per remote in map order. Every remote gets
    // the call's remote name and avatar.
    val participants = listOf(
        participant(media, localMuted, localAvatarUrl, info, localVideoEnabled, media.local?.identity ?: "local", localName, true),
    ) + media.remote.values.map { remote ->
        participant(
            media, localMuted, localAvatarUrl, info, localVideoEnabled,
            remote.identity, info.remoteName, false,
        )
    }
    return groupVideoTiles(
        participants = participants,
        currentUserId = media.local?.identity ?: "local",
        media = media,
    )
}

private fun participant(
    media: CallMediaState<Track>,
    localMuted: Boolean,
    localAvatarUrl: String?,
    info: CallInfo,
    localVideoEnabled: Boolean,
    identity: String,
    name: String,
    isLocal: Boolean,
): GroupCallParticipant {
    val state = if (isLocal) media.local else media.remote[identity]
    // A remote counts as muted unless its microphone is explicitly enabled. So a remote with no
    // state comes out muted, with video off, not speaking and with no publications.
    val muted = if (isLocal) localMuted else state?.isEnabled(CallMediaSource.Microphone) != true
    return GroupCallParticipant(
        userId = identity,
        displayName = name,
        username = name,
        avatarUrl = if (isLocal) localAvatarUrl else info.remoteAvatarUrl,
        isMuted = muted,
        isVideoEnabled = if (isLocal) localVideoEnabled
        else state?.isEnabled(CallMediaSource.Camera) == true,
        isSpeaking = state?.isSpeaking == true && !muted && !media.isReconnecting,
        mediaPublications = state?.publications?.mapValues { (_, publication) -> publication.state }
            ?: emptyMap(),
    )
}
