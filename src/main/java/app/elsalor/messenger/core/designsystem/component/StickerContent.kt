/*
 * Chooses how to draw a sticker from its URL and an optional format hint, then renders it as a
 * forever-looping Lottie animation, a muted looping video or a static image. stickerRenderKind
 * makes the choice, and ElsalorStickerImage branches on it. StickerVideo owns one ExoPlayer per
 * URL, sizes its surface from the video's reported dimensions, and releases the player when it
 * leaves composition or the URL changes.
 */
package app.elsalor.messenger.core.designsystem.component

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import app.elsalor.messenger.core.mediacache.MediaKind
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieConstants
import java.util.Locale

private val STATIC_EXTENSIONS = listOf(".png", ".webp", ".gif", ".jpg", ".jpeg")

fun stickerRenderKind(url: String, format: String?): StickerRenderKind {
    // Query and fragment are stripped and the path lowercased before matching, so "a/B.WEBM?x=1#t"
    // becomes "a/b.webm" and resolves to Video.
    val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    return when {
        path.endsWith(".tgs") || path.endsWith(".json") -> StickerRenderKind.Lottie
        path.endsWith(".webm") || path.endsWith(".mp4") -> StickerRenderKind.Video
        STATIC_EXTENSIONS.any { path.endsWith(it) } -> StickerRenderKind.Static
        // The format hint is consulted only when no known extension matched. For example, "…/file"
        // with format "video" gives Video, while a null or unrecognised format falls through to
        // Static.
        format == "video" -> StickerRenderKind.Video
        format == "animated" || format == "lottie" || format == "tgs" -> StickerRenderKind.Lottie
        else -> StickerRenderKind.Static
    }
}

@Composable
fun ElsalorStickerImage(
    url: String,
    format: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    imageSizePx: Int? = null,
    playVideo: Boolean = false,
) {
    when (stickerRenderKind(url, format)) {
        StickerRenderKind.Lottie -> {
            val composition = rememberStickerLottieComposition(url)
            val progress by animateLottieCompositionAsState(
                composition = composition,
                iterations = LottieConstants.IterateForever,
            )
            LottieAnimation(
                composition = composition,
                progress = { progress },
                modifier = modifier,
            )
        }

        // When playVideo is false this branch draws nothing, not even a placeholder, and no player
        // is created.
        StickerRenderKind.Video -> if (playVideo) StickerVideo(url = url, modifier = modifier)

        StickerRenderKind.Static -> {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(url)
                .apply { if (imageSizePx != null) size(imageSizePx) }
                .crossfade(120)
                .build()
            Image(
                painter = rememberAsyncImagePainter(request, rememberElsalorImageLoader()),
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun StickerVideo(url: String, modifier: Modifier) {
    val context = LocalContext.current
    // Keying on url resets the ratio to square for each new URL until the player reports a real
    // size.
    var aspectRatio by remember(url) { mutableFloatStateOf(1f) }
    // Muted, looping player that starts as soon as it is prepared.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(elsalorCachedMediaSourceFactory(context, MediaKind.Sticker))
            .build()
            .apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_ALL
                setMediaItem(MediaItem.fromUri(url))
                playWhenReady = true
                prepare()
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Non-square pixels are taken into account. For example, 640x480 with a pixel
                    // ratio of 1.0 gives about 1.33, while the same frame with a pixel ratio of
                    // 0.75 gives 480/480 = 1.0.
                    val displayWidth = videoSize.width * videoSize.pixelWidthHeightRatio
                    aspectRatio = displayWidth / videoSize.height
                }
            }
        }
        player.addListener(listener)
        // This runs both when leaving composition and when a new URL produces a new player, so the
        // old player never outlives its URL.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { viewContext ->
                TextureView(viewContext).also(player::setVideoTextureView)
            },
            modifier = Modifier.aspectRatio(aspectRatio),
            update = { view -> player.setVideoTextureView(view) },
        )
    }
}
