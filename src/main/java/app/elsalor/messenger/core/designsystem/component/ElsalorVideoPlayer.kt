/*
 * Plays videos with ExoPlayer through the cached media source, in two forms: a full-screen page
 * and a round, muted, looping note. Both take their player from rememberCachedPlayer, which builds
 * and prepares it once per URL and releases it when it is replaced or leaves composition. Both
 * draw into a TextureView, and after setup they only toggle playWhenReady or volume.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elsalor.messenger.core.mediacache.MediaKind

@Composable
private fun rememberCachedPlayer(url: String, kind: MediaKind, loop: Boolean): ExoPlayer {
    val context = LocalContext.current
    // Only the URL is a key, so a different URL builds a new player. A change to kind or loop
    // alone leaves the existing player untouched.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(elsalorCachedMediaSourceFactory(context, kind))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                // REPEAT_MODE_ONE restarts the same item at its end; otherwise playback stops
                // there.
                repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                // Preparing starts loading straight away, but playback waits until playWhenReady
                // is set.
                prepare()
            }
    }
    // Keyed on the player, so the old player is released when the URL changes, and the current one
    // when the composable leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

/**
 * A full-screen video page; a tap pauses or resumes it. It plays only while [enabled] (the
 * lightbox's current page) and offers its own close button unless [showCloseButton] is false.
 */
@Composable
fun ElsalorVideoPlayerContent(
    videoUrl: String,
    enabled: Boolean,
    onClose: () -> Unit,
    showCloseButton: Boolean = true,
) {
    val player = rememberCachedPlayer(videoUrl, MediaKind.Video, loop = false)
    // Reruns whenever enabled changes. Paging away pauses the video, paging back resumes it, and
    // either one overrides a pause or resume the user made by tapping.
    LaunchedEffect(player, enabled) { player.playWhenReady = enabled }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per view and binds the new TextureView to the player. A tap flips
        // playWhenReady.
        AndroidView(
            factory = { TextureView(it).also(player::setVideoTextureView) },
            modifier = Modifier.fillMaxSize().clickable { player.playWhenReady = !player.playWhenReady },
        )
        if (showCloseButton) {
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(8.dp), content = ComposableSingletonsElsalorVideoPlayer.closeIcon)
        }
    }
}

/** A round video note: a muted looping circle that plays with sound while tapped on. */
@Composable
fun ElsalorRoundVideoPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
    size: Dp = 200.dp,
) {
    val player = rememberCachedPlayer(videoUrl, MediaKind.Video, loop = true)
    // Runs once per player, muting it and starting playback. Later taps toggle only the volume.
    LaunchedEffect(player) {
        player.volume = 0f
        player.playWhenReady = true
    }
    // Clipping to CircleShape turns the square video into a round note. The tap toggles volume
    // between 0 and 1.
    AndroidView(
        factory = { TextureView(it).also(player::setVideoTextureView) },
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.Black)
            .clickable { player.volume = if (player.volume == 0f) 1f else 0f },
    )
}
