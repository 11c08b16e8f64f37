/*
 * Links video tiles to audio and screen-share keys. A screen tile maps to that user's screen
 * audio, and every other tile maps to the microphone. exitScreenViewing resets the view state and,
 * only when asked, names the remote screen share to pause.
 */
@file:JvmName("CallVideoViewStateKt")

package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

internal fun GroupVideoTile.audioKey(): RemoteAudioKey =
    RemoteAudioKey(
        participant.userId,
        if (source == CallMediaSource.ScreenVideo) {
            CallMediaSource.ScreenAudio
        } else {
            CallMediaSource.Microphone
        },
    )

/**
 * The pause key is null when pause is false, or when the fullscreen tile is local, is not a screen
 * share, or has no publication sid.
 */
internal fun CallVideoViewState.exitScreenViewing(
    tiles: List<GroupVideoTile>,
    pause: Boolean = false,
) = ScreenViewingExit(
    view = all(),
    pause = tiles.takeIf { pause }
        ?.firstOrNull {
            it.key == fullscreenKey &&
                !it.isLocal &&
                it.source == CallMediaSource.ScreenVideo
        }
        ?.let { tile -> tile.publicationSid?.let { ScreenShareKey(tile.participant.userId, it) } },
)
