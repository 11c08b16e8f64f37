/*
 * Draws one participant's card in a group call. An inner media area shows, in priority order, a
 * paused screen-share preview, live video, a waiting message for a screen share, or the avatar. A
 * bottom label bar with status icons and optional action buttons sits over it. The caller's flags
 * set the styling: immersive removes the rounding, border and every overlay, and compactCard on a
 * screen share makes the overlays transparent. The label bar writes its measured height into
 * state, and the media area reads that height back as bottom padding, so a recomposition follows
 * the first layout.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.GroupCallParticipant
import io.livekit.android.room.track.VideoTrack
import kotlin.ranges.coerceAtLeast

/**
 * Each action button appears only when its callback is non-null, and the fullscreen and menu
 * buttons are also hidden while paused is non-null.
 */
@Composable
fun GroupCallParticipantTile(
    participant: GroupCallParticipant,
    videoTrack: VideoTrack?,
    renderer: CallVideoRenderer?,
    source: CallMediaSource = CallMediaSource.Camera,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    audioDisabled: Boolean = false,
    onMenu: (() -> Unit)? = null,
    onFullscreen: (() -> Unit)? = null,
    fullscreen: Boolean = false,
    paused: PausedScreenShare? = null,
    onResume: (() -> Unit)? = null,
    focused: Boolean = false,
    smallCamera: Boolean = false,
    isLocal: Boolean = false,
    onSwitchCamera: (() -> Unit)? = null,
    immersive: Boolean = false,
    compactCard: Boolean = false,
) {
    // The avatar painter and background colour come from avatarUrl and userId. The background
    // colour is used only behind non-screen-share, non-immersive tiles.
    val (avatarPainter, avatarBg) = rememberCallAvatar(participant.avatarUrl, participant.userId)
    val isScreenShare = source == CallMediaSource.ScreenVideo
    val shape = RoundedCornerShape(if (immersive) 0.dp else cornerRadius)
    // The speaker highlight needs all three conditions, so a participant marked speaking but muted
    // keeps the outline border, and a screen-share tile is never highlighted.
    val speakerBorder = participant.isSpeaking && !participant.isMuted && !isScreenShare
    // An empty displayName falls back to username.
    val name = participant.displayName.ifEmpty { participant.username }
    // Screen share is checked first, so a local screen share still reads as the screen label
    // rather than the "you" form.
    val label = when {
        isScreenShare -> stringResource(R.string.call_screen_of, name)
        // The "you" suffix is skipped when the name already equals the localized "you" string, so
        // that string is not shown twice.
        isLocal && name != stringResource(R.string.call_you) -> stringResource(R.string.call_name_you, name)
        else -> name
    }
    // An 80% alpha scrim shared by the label bar, the action buttons and the switch-camera button.
    val overlayScrim = Color(0xFF0A0F1A).copy(alpha = 0.80f)
    // Only a compact, non-immersive screen share floats without a scrim. Because its backdrop is
    // then the theme surface, the text switches from white to onSurface.
    val floatingCompact = compactCard && isScreenShare && !immersive
    val scrimColor = if (floatingCompact) Color.Transparent else overlayScrim
    val labelColor = if (floatingCompact) MaterialTheme.colorScheme.onSurface else Color.White
    val density = LocalDensity.current
    // The height is stored in pixels and starts at 48 until onSizeChanged reports the real value.
    // At density 2, the initial 48 px is 24dp, which is raised to 48dp, giving 72dp of padding. A
    // measured 120 px gives 60dp + 24dp = 84dp.
    var bottomBarHeightPx by remember { mutableIntStateOf(48) }
    // Keeps shared screen content clear of the measured bottom label bar.
    val mediaBottomPadding = with(density) { bottomBarHeightPx.toDp() }.coerceAtLeast(48.dp) + 24.dp

    // Clipping comes before background and border, so both follow the rounded shape (square when
    // immersive).
    Box(
        modifier
            .clip(shape)
            .background(
                when {
                    // Immersive tiles get black, screen shares get surfaceContainer and camera
                    // tiles get the avatar colour.
                    immersive -> Color.Black
                    isScreenShare -> MaterialTheme.colorScheme.surfaceContainer
                    else -> avatarBg
                },
            )
            .then(
                if (immersive) {
                    // Immersive tiles have no border at all.
                    Modifier
                } else {
                    Modifier.border(
                        width = if (compactCard) 2.dp else 3.dp,
                        color = when {
                            // Compact cards use a thinner 2dp border and onSurface instead of
                            // primary for the speaker highlight.
                            speakerBorder && compactCard -> MaterialTheme.colorScheme.onSurface
                            speakerBorder -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.outline
                        },
                        shape = shape,
                    )
                },
            )
    ) {
        // Only a non-immersive screen share is inset: 8dp on three sides and mediaBottomPadding at
        // the bottom, so the label bar does not cover the shared content.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (isScreenShare && !immersive) Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = mediaBottomPadding) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The order matters. A paused share wins even when videoTrack is non-null, video beats
            // the placeholders, and the waiting text applies only to screen shares with no track.
            when {
                paused != null -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        // With no preview bitmap the paused state is a plain black box. Fit
                        // scaling keeps the whole frame visible and letterboxed.
                        paused.preview?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        // The resume control exists only when onResume is supplied.
                        if (onResume != null) {
                            Button(
                                onClick = onResume,
                                modifier = Modifier.padding(12.dp),
                                elevation = null,
                                interactionSource = rememberCallInteractionSource(),
                            ) {}
                        }
                    }
                }

                // source, focused and smallCamera are passed through unchanged to the video view.
                videoTrack != null -> {
                    WebRtcVideoView(
                        track = videoTrack,
                        renderer = renderer,
                        source = source,
                        modifier = Modifier.fillMaxSize(),
                        focused = focused,
                        smallCamera = smallCamera,
                    )
                }

                isScreenShare -> {
                    Text(
                        text = stringResource(R.string.call_screen_waiting),
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }

                else -> {
                    // The avatar fallback is a fixed 56dp regardless of tile size.
                    CallAvatar(
                        name,
                        avatarPainter,
                        Modifier.size(56.dp),
                        false,
                    )
                }
            }
        }
        // In immersive mode the bar is not composed, so bottomBarHeightPx keeps its last value.
        // This has no effect there, because the media inset is also skipped when immersive.
        if (!immersive) {
            // BoxWithConstraints supplies maxWidth for the label cap. onSizeChanged comes after
            // padding(12.dp), so the reported height excludes that padding, and the 24dp added to
            // mediaBottomPadding covers 12dp above and 12dp below.
            BoxWithConstraints(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .onSizeChanged { bottomBarHeightPx = it.height },
            ) {
                // These conditions must match the ones guarding the buttons below, or the label
                // will either overlap the buttons or leave an empty gap.
                val actionCount = (if (onMenu != null && paused == null) 1 else 0) +
                    (if (onFullscreen != null && paused == null) 1 else 0)
                // Width taken by the action buttons (48dp each, 8dp apart) plus a 12dp gap.
                val actionReserve = if (actionCount == 0) 0.dp else (actionCount * 48 + (actionCount - 1) * 8 + 12).dp
                // With two actions the reserve is 2*48 + 8 + 12 = 116dp, so a 300dp-wide bar caps
                // the label at 184dp. On bars narrower than the reserve the value is clamped to
                // 0dp instead of going negative.
                val labelMaxWidth = (maxWidth - actionReserve).coerceAtLeast(0.dp)
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .widthIn(max = labelMaxWidth),
                    shape = RoundedCornerShape(12.dp),
                    color = scrimColor,
                    contentColor = labelColor,
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight with fill = false lets a long name shrink and ellipsize so the
                        // status icons stay visible, while a short name does not stretch the
                        // surface.
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The microphone and camera icons are shown only on camera tiles, not on
                        // screen shares.
                        if (!isScreenShare && participant.isMuted) {
                            Icon(
                                imageVector = Icons.Default.MicOff,
                                contentDescription = stringResource(R.string.group_call_microphone_off),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                        if (!isScreenShare && !participant.isVideoEnabled) {
                            Icon(
                                imageVector = Icons.Default.VideocamOff,
                                contentDescription = stringResource(R.string.group_call_camera_off),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                        // The speaking icon uses the same condition as the highlighted border, so
                        // the two always appear together.
                        if (speakerBorder) {
                            Icon(
                                imageVector = Icons.Default.GraphicEq,
                                contentDescription = stringResource(R.string.call_speaking),
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // audioDisabled comes from the caller, not from participant, and is shown
                        // on screen-share tiles too.
                        if (audioDisabled) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.VolumeOff,
                                contentDescription = stringResource(R.string.call_listening_disabled),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
                // The buttons are anchored bottom-end, with fullscreen first and then menu. Each
                // is 48dp and they sit 8dp apart, matching the actionReserve arithmetic.
                Row(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (onFullscreen != null && paused == null) {
                        FilledIconButton(
                            onClick = onFullscreen,
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = scrimColor,
                                contentColor = labelColor,
                            ),
                            interactionSource = rememberCallInteractionSource(),
                        ) {
                            // The icon and its description both flip on the fullscreen flag, so
                            // the button offers the opposite of the current state.
                            Icon(
                                imageVector = if (fullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                                contentDescription = stringResource(if (fullscreen) R.string.call_exit_fullscreen else R.string.call_fullscreen),
                            )
                        }
                    }
                    if (onMenu != null && paused == null) {
                        FilledIconButton(
                            onClick = onMenu,
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = scrimColor,
                                contentColor = labelColor,
                            ),
                            interactionSource = rememberCallInteractionSource(),
                        ) {
                            // The description includes the participant's name, which tells the
                            // menus on different tiles apart.
                            Icon(
                                imageVector = Icons.Default.MoreHoriz,
                                contentDescription = stringResource(R.string.call_card_menu, name),
                            )
                        }
                    }
                }
            }
        }
        // The switch-camera button sits top-end and always uses the dark scrim with white content,
        // even on floating compact cards. It is not gated on isLocal, only on the callback and
        // immersive.
        if (onSwitchCamera != null && !immersive) {
            FilledIconButton(
                onClick = onSwitchCamera,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(48.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = overlayScrim,
                    contentColor = Color.White,
                ),
                interactionSource = rememberCallInteractionSource(),
            ) {
            }
        }
    }
}
