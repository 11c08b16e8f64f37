/*
 * Holds two call-media helpers: a screen-share publish routine that retries a failed VP9 attempt
 * once as VP8, and a calculation of the video size to request from a track. The publish routine
 * checks isCurrent before each attempt so a superseded request stops early. It reports each failed
 * attempt through failed and returns the selection that actually went out.
 */
@file:JvmName("CallMediaProfilesKt")

package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

internal suspend fun publishScreenWithFallback(
    selected: ScreenCodecSelection,
    isCurrent: () -> Boolean,
    publish: suspend (ScreenCodecSelection) -> Unit,
    unpublish: () -> Unit,
    failed: (ScreenCodecSelection) -> Unit,
): ScreenCodecSelection? {
    if (!isCurrent()) return null
    try {
        publish(selected)
        return selected
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failed(selected)
        // A failed VP9 publication is retried once with VP8.
        if (selected.codec == DiagnosticCodec.Vp9) {
            unpublish()
            if (!isCurrent()) return null
            val fallback = selected.copy(
                codec = DiagnosticCodec.Vp8,
                svc = false,
                fallback = true,
            )
            try {
                publish(fallback)
            } catch (fallbackError: CancellationException) {
                throw fallbackError
            } catch (fallbackError: Exception) {
                failed(fallback)
                throw fallbackError
            }
            return fallback
        }
        throw error
    }
}

internal fun requestedVideoSize(
    width: Int,
    height: Int,
    focused: Boolean,
    smallCamera: Boolean,
    published: Track.Dimensions?,
): Track.Dimensions {
    // Zero or negative view sizes request nothing.
    if (width <= 0 || height <= 0) return Track.Dimensions(0, 0)
    val source = published?.takeIf { it.width > 0 && it.height > 0 }
    if (focused && source != null) return source
    // For example, a 640x360 view with a small camera and a 1280x720 publication gives width 320,
    // ratio 1.78 and height 180.
    val targetWidth = if (smallCamera) width.coerceAtMost(320) else width
    val ratio = source?.let { it.width.toDouble() / it.height }
        ?: (width.toDouble() / height)
    return Track.Dimensions(
        width = targetWidth.coerceAtLeast(1),
        height = (targetWidth / ratio).roundToInt().coerceAtLeast(1),
    )
}
