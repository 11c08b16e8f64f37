/*
 * Converts a LiveKit participant into a ParticipantMediaState keyed by publication sid. Each
 * publication's source is taken from the server's track info first, then from the publication's
 * own source. It returns null when the participant has no identity.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.CallPublicationState
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import livekit.LivekitModels

fun Participant.mediaSnapshot(isLocal: Boolean): ParticipantMediaState<Track>? {
    val liveIdentity = identity?.value ?: return null
    val remoteInfo = participantInfo
    // This is empty when participantInfo is null, so every publication then uses the fallback
    // branch below.
    val sourcesBySid = remoteInfo?.tracksList.orEmpty().associateBy { it.sid }
    val publications = trackPublications.values.associate { publication ->
        val trackInfo = sourcesBySid[publication.sid]
        // Screen share is split by track kind: an audio publication becomes ScreenAudio, and any
        // other kind becomes ScreenVideo.
        val source = when (trackInfo?.source) {
            LivekitModels.TrackSource.CAMERA -> CallMediaSource.Camera
            LivekitModels.TrackSource.MICROPHONE -> CallMediaSource.Microphone
            LivekitModels.TrackSource.SCREEN_SHARE ->
                if (publication.kind == Track.Kind.AUDIO) CallMediaSource.ScreenAudio else CallMediaSource.ScreenVideo
            LivekitModels.TrackSource.SCREEN_SHARE_AUDIO -> CallMediaSource.ScreenAudio
            else -> when (publication.source) {
                Track.Source.CAMERA -> CallMediaSource.Camera
                Track.Source.MICROPHONE -> CallMediaSource.Microphone
                Track.Source.SCREEN_SHARE ->
                    if (publication.kind == Track.Kind.AUDIO) CallMediaSource.ScreenAudio else CallMediaSource.ScreenVideo
                else -> CallMediaSource.Unknown
            }
        }
        val track = publication.track
        // If two publications share a sid, the later one overwrites the earlier in the map.
        publication.sid to CallMediaPublication(
            state = CallPublicationState(
                publicationSid = publication.sid,
                source = source,
                isSubscribed = if (isLocal) null else publication.subscribed,
                isMuted = publication.muted,
                hasTrack = track != null
            ),
            track = track
        )
    }
    return ParticipantMediaState(
        identity = liveIdentity,
        participantSid = sid.value,
        isLocal = isLocal,
        publications = publications,
        isSpeaking = isSpeaking
    )
}
