/*
 * Renders a compact audio row that plays one URL through ExoPlayer, with the audio read through
 * the cached media source factory. The player is built once per audioUrl. A DisposableEffect keyed
 * on that player copies its playback state into remembered Compose state, and it releases the
 * player on dispose. While audio plays, a LaunchedEffect reads the player position every 100 ms to
 * move the slider and update the time label. Slider drags go back to the player as seeks, and a
 * private formatter turns milliseconds into minutes and seconds.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elsalor.messenger.core.designsystem.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.core.mediacache.MediaKind
import kotlinx.coroutines.delay

/**
 * ExoPlayer-backed audio playback row with play, seek, and time display.
 *
 * @param audioUrl Remote or content URI to stream.
 * @param mimeType Declared MIME type of the audio.
 * @param durationMs Optional fallback duration before metadata is ready.
 * @param autoPlay Whether playback starts when the composable first attaches.
 */
@Composable
fun ElsalorAudioPlayer(
    audioUrl: String,
    mimeType: String = "audio/*",
    durationMs: Long? = null,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
) {
    val context = LocalContext.current
    var isPlaying by remember { mutableStateOf(false) }
    var currentPosition by remember { mutableLongStateOf(0L) }
    // Starts at the fallback so a length can show before metadata arrives. A value of 0 means the
    // length is unknown, and the row then shows an indeterminate bar instead of a slider.
    var totalDuration by remember { mutableLongStateOf(durationMs ?: 0L) }
    var sliderPosition by remember { mutableFloatStateOf(0f) }
    var isLoading by remember { mutableStateOf(false) }

    // Keyed on audioUrl, so a new URL builds a fresh player. autoPlay is read only here, so
    // changing it later does not affect a player that already exists.
    val player = remember(audioUrl) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(elsalorCachedMediaSourceFactory(context, MediaKind.Audio))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(audioUrl))
                playWhenReady = autoPlay
                prepare()
            }
    }

    // Keyed on the player, so when the URL changes, the old listener is removed and the old player
    // is released before the new one is used.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        isPlaying = false
                        isLoading = false
                        // The polling loop stops as soon as isPlaying turns false and may never
                        // sample the final position, so the label and slider are pinned to the end
                        // here.
                        currentPosition = totalDuration
                        sliderPosition = 1f
                    }
                    Player.STATE_READY -> {
                        isLoading = false
                        // ExoPlayer reports a large negative constant while the length is unknown.
                        // The clamp raises that to the fallback or to 0; for example, an unknown
                        // length with durationMs 30_000 gives 30_000.
                        totalDuration = player.duration.coerceAtLeast(durationMs ?: 0L)
                    }
                    // Buffering disables the play button through enabled = !isLoading.
                    Player.STATE_BUFFERING -> isLoading = true
                    Player.STATE_IDLE -> {
                        isPlaying = false
                        isLoading = false
                    }
                }
            }

            // This is the only place isPlaying becomes true, so it is what starts the position
            // polling below.
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The player is released after its listener is removed and cannot be used again.
            // Coming back to this composable builds a new one through remember.
            player.release()
        }
    }

    // A change to either key cancels the running loop and starts it again. When isPlaying turns
    // false, the restarted loop exits at once. For example, position 15_000 with total 60_000 sets
    // the slider to 0.25.
    LaunchedEffect(isPlaying, totalDuration) {
        while (isPlaying) {
            currentPosition = player.currentPosition.coerceAtLeast(0L)
            // Skips the ratio while the length is unknown, which avoids dividing by zero.
            if (totalDuration > 0L) {
                sliderPosition = currentPosition.toFloat() / totalDuration.toFloat()
            }
            delay(100L)
        }
    }

    val resolvedContainerColor = if (containerColor == Color.Unspecified) {
        MaterialTheme.colorScheme.surfaceVariant
    } else {
        containerColor
    }
    val resolvedContentColor = if (contentColor == Color.Unspecified) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        contentColor
    }
    val strongColor = resolvedContentColor.copy(alpha = 0.96f)
    val trackColor = resolvedContentColor.copy(alpha = 0.18f)
    // With a known length, the label shows position over total, and the position is clamped so it
    // never prints past the total. While buffering with no length, the label shows an ellipsis.
    val displayTime = if (totalDuration > 0L) {
        "${formatDuration(currentPosition.coerceAtMost(totalDuration))} / ${formatDuration(totalDuration)}"
    } else if (isLoading) {
        "..."
    } else {
        formatDuration(durationMs ?: 0L)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(ElsalorRadius.md),
        color = resolvedContainerColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ElsalorSpacing.sm, vertical = ElsalorSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is the play/pause toggle. The icon and its description both follow isPlaying,
            // which the listener keeps in step with the player.
            Surface(
                onClick = {
                    if (isPlaying) {
                        player.pause()
                    } else {
                        // A player at its end ignores play() until it is sent back to the start.
                        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
                        player.play()
                    }
                },
                modifier = Modifier.size(36.dp),
                enabled = !isLoading,
                shape = CircleShape,
                color = strongColor.copy(alpha = 0.14f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = stringResource(
                            if (isPlaying) R.string.ds_audio_pause else R.string.ds_audio_play,
                        ),
                        modifier = Modifier.size(20.dp),
                        tint = strongColor,
                    )
                }
            }

            // A slider is shown only once a length is known, because seek targets are fractions of
            // totalDuration.
            if (totalDuration > 0L) {
                Slider(
                    value = sliderPosition,
                    onValueChange = { value ->
                        val newPosition = (totalDuration * value).toLong()
                        sliderPosition = value
                        currentPosition = newPosition
                        player.seekTo(newPosition)
                    },
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = strongColor,
                        activeTrackColor = strongColor,
                        inactiveTrackColor = trackColor,
                    ),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp),
                    color = strongColor,
                    trackColor = trackColor,
                )
            }

            // The fixed width keeps the slider from resizing as the label text gets longer or
            // shorter.
            Text(
                text = displayTime,
                modifier = Modifier.width(76.dp),
                style = MaterialTheme.typography.labelMedium,
                color = resolvedContentColor.copy(alpha = 0.84f),
            )
        }
    }
}

private fun formatDuration(millis: Long): String {
    // Negative input is clamped to zero. Integer division then drops partial seconds, so 1_999 ms
    // prints as "0:01".
    val safeMillis = millis.coerceAtLeast(0L)
    val totalSeconds = safeMillis / 1000L
    // Hours are folded into minutes. For example, 3_725_000 ms is 3725 s, which prints as "62:05".
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%d:%02d".format(minutes, seconds)
}
