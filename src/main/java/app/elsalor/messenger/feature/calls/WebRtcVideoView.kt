/*
 * Shows a LiveKit video track in Compose by attaching a WebRTC sink that turns frames into Bitmaps
 * on the CPU. The sink writes each converted frame into remembered state, and that state drives
 * the Image. The effect keyed on the track attaches the sink, then detaches it and clears the
 * frame when the track changes or leaves composition.
 */
package app.elsalor.messenger.feature.calls

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

private const val TAG = "WebRtcVideoView"

@Composable
fun WebRtcVideoView(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    zOrderMediaOverlay: Boolean = false,
) {
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val matrix = remember { Matrix().apply { setScale(-1f, 1f) } }
    // Read through state so the sink, created once per track, sees the latest mirror flag without
    // being reattached.
    val currentMirror = rememberUpdatedState(mirror)

    DisposableEffect(track) {
        if (track == null) return@DisposableEffect onDispose {}

        Log.d(TAG, "Attaching bitmap sink to: ${track.javaClass.simpleName}")
        var frameCount = 0

        // The counter lives per effect, so only even-numbered frames of each attachment are
        // converted.
        val sink = VideoSink { videoFrame ->
            frameCount++
            // Only convert every 2nd frame
            if (frameCount % 2 != 0) return@VideoSink
            try {
                val bitmap = videoFrameToBitmap(videoFrame)
                if (bitmap != null) {
                    val result = if (currentMirror.value) {
                        // The scale of -1 on x flips the image horizontally.
                        Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false
                        )
                    } else {
                        bitmap
                    }
                    bitmapState.value = result
                }
            } catch (e: Exception) {
                Log.e(TAG, "Frame conversion error", e)
            }
        }

        track.addRenderer(sink)
        onDispose {
            Log.d(TAG, "Detaching bitmap sink")
            track.removeRenderer(sink)
            // Clearing here stops a frame from the previous track showing until the new track
            // delivers one.
            bitmapState.value = null
        }
    }

    val bmp = bitmapState.value
    // Guards against drawing a Bitmap that has already been recycled.
    if (bmp != null && !bmp.isRecycled) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Convert a WebRTC VideoFrame (I420) to an Android Bitmap.
 * Does YUV→RGB conversion in pure Kotlin — no OpenGL needed.
 */
private fun videoFrameToBitmap(videoFrame: VideoFrame): Bitmap? {
    // The I420 copy is released in the finally block, whether conversion returns or throws.
    val buffer = videoFrame.buffer.toI420() ?: return null
    try {
        val width = buffer.width
        val height = buffer.height
        val rotation = videoFrame.rotation

        val yPlane = buffer.dataY
        val uPlane = buffer.dataU
        val vPlane = buffer.dataV
        val yStride = buffer.strideY
        val uStride = buffer.strideU
        val vStride = buffer.strideV

        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val yVal = yPlane[y * yStride + x].toInt() and 0xFF
                // Each chroma sample covers a 2x2 block of luma pixels, so x and y are halved when
                // indexing U and V.
                val uVal = (uPlane[(y / 2) * uStride + (x / 2)].toInt() and 0xFF) - 128
                val vVal = (vPlane[(y / 2) * vStride + (x / 2)].toInt() and 0xFF) - 128

                // Fixed-point math: shr 8 binds looser than * and +, so the whole product or sum
                // is divided by 256. For example, Y=200 and V-128=100 give r=200+140=340, which is
                // clamped to 255.
                var r = yVal + (359 * vVal shr 8)
                var g = yVal - (88 * uVal + 183 * vVal shr 8)
                var b = yVal + (454 * uVal shr 8)

                r = r.coerceIn(0, 255)
                g = g.coerceIn(0, 255)
                b = b.coerceIn(0, 255)

                // Packs opaque alpha with RGB in ARGB_8888 order.
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        val bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)

        // Apply rotation if needed
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, width, height, m, true)
            // createBitmap may return the source itself, so the source is recycled only when a new
            // Bitmap was made.
            if (rotated !== bmp) bmp.recycle()
            return rotated
        }
        return bmp
    } finally {
        buffer.release()
    }
}
