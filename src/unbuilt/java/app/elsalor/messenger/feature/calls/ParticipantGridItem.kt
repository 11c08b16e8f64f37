/*
 * Renders one lazy grid cell: it picks the participant at the given index, resolves that
 * participant's video track from the current user id and the track sources, and draws a square,
 * clickable participant tile.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.elsalor.messenger.core.common.model.GroupCallParticipant

import io.livekit.android.room.track.VideoTrack

/** Content of one grid item — renders the [GroupCallParticipantTile]. */
private class ParticipantGridItem(
    private val items: List<GroupCallParticipant>,
    private val currentUserId: String,
    private val remoteVideoTracks: Map<String, VideoTrack>,
    private val localVideoTrack: VideoTrack?,
    private val onParticipantClick: (GroupCallParticipant) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid supplies the index, so it must fall within items.
        val participant = items[index]
        val track = resolveVideoTrack(participant, currentUserId, remoteVideoTracks, localVideoTrack)
        // aspectRatio(1f) keeps each tile square, and the click action is remembered per callback
        // and participant, so recompositions reuse it until either one changes.
        val modifier =
            Modifier
                .aspectRatio(1f)
                .clickable(onClick = remember(onParticipantClick, participant) { ParticipantClickAction(onParticipantClick, participant) })
        GroupCallParticipantTile(
            participant = participant,
            videoTrack = track,
            modifier = modifier,
        )
    }
}
