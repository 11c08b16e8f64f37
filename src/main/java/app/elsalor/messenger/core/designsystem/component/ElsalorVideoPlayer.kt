package app.elsalor.messenger.core.designsystem.component

import android.view.TextureView
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import app.elsalor.messenger.core.mediacache.MediaKind

@OptIn(UnstableApi::class)
@Composable
private fun rememberVideoPlayer(videoUrl: String, repeat: Boolean): ExoPlayer {
    val context = LocalContext.current
    val player = remember(videoUrl) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(elsalorCachedMediaSourceFactory(context, MediaKind.Video))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(videoUrl))
                repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                prepare()
            }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

/**
 * Full-screen video page: plays while enabled (the page on screen) and pauses otherwise; a tap
 * toggles playback.
 */
@Composable
fun ElsalorVideoPlayerContent(
    videoUrl: String,
    enabled: Boolean,
    onClose: () -> Unit,
    showCloseButton: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val player = rememberVideoPlayer(videoUrl, repeat = false)
    var playing by remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    LaunchedEffect(player, enabled) { player.playWhenReady = enabled }
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { player.playWhenReady = !player.playWhenReady },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
            modifier = Modifier.fillMaxSize(),
        )
        if (!playing) {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(56.dp))
        }
        if (showCloseButton) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                content = ComposableSingletonsElsalorVideoPlayer.closeIcon,
            )
        }
    }
}

/** Circular video note of the given size; loops silently and a tap toggles sound and playback. */
@Composable
fun ElsalorRoundVideoPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
    size: Dp = 220.dp,
) {
    val player = rememberVideoPlayer(videoUrl, repeat = true)
    LaunchedEffect(player) {
        player.volume = 0f
        player.playWhenReady = true
    }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.Black)
            .clickable {
                // First tap turns the sound on from the start; later taps pause and resume.
                if (player.volume == 0f) {
                    player.volume = 1f
                    player.seekTo(0)
                    player.playWhenReady = true
                } else {
                    player.playWhenReady = !player.playWhenReady
                }
            },
    ) {
        AndroidView(
            factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
