/*
 * Turns pinch and drag gestures over a centred crop frame into crop selection updates. Each event
 * builds a CropSelection from the current zoom and focus states and asks transformed for the moved
 * selection. update then fits it to the loaded bitmap and writes zoom, focusX and focusY back, so
 * the next event starts from the stored values. If busy is true when the handler starts, no
 * gestures are detected.
 */
package app.elsalor.messenger.feature.settings

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class PhotoCropGestureHandler(
    private val busy: MutableState<Boolean>,
    private val cropWidth: Float,
    private val cropHeight: Float,
    private val image: Bitmap,
    private val ratio: Float,
    private val zoom: MutableFloatState,
    private val focusX: MutableFloatState,
    private val focusY: MutableFloatState,
    private val bitmapState: MutableState<Bitmap?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (busy.value) return
        // cropWidth and cropHeight are in dp; converting them to pixels matches the frame to
        // centroid and pan, which arrive in pixels.
        val frameWidth = cropWidth.dp.toPx()
        val frameHeight = cropHeight.dp.toPx()
        detectTransformGestures { centroid, pan, gestureZoom, _ ->
            // Gesture centre relative to the centred crop frame, in frame-size units.
            val frameX = (centroid.x - (size.width - frameWidth) / 2f) / frameWidth
            val frameY = (centroid.y - (size.height - frameHeight) / 2f) / frameHeight
            val next =
                CropSelection(zoom.floatValue, focusX.floatValue, focusY.floatValue).transformed(
                    width = image.width,
                    height = image.height,
                    aspect = ratio,
                    viewportWidth = frameWidth,
                    viewportHeight = frameHeight,
                    panX = pan.x,
                    panY = pan.y,
                    scale = gestureZoom,
                    anchorX = frameX,
                    anchorY = frameY,
                )
            update(
                ratio = ratio,
                bitmapState = bitmapState,
                zoom = zoom,
                focusX = focusX,
                focusY = focusY,
                next = next,
            )
        }
    }
}

/** Fits the gesture's selection to the loaded bitmap and stores it; ignored once no bitmap is loaded. */
private fun update(
    ratio: Float,
    bitmapState: MutableState<Bitmap?>,
    zoom: MutableFloatState,
    focusX: MutableFloatState,
    focusY: MutableFloatState,
    next: CropSelection,
) {
    val source = bitmapState.value ?: return
    // Constraining uses the bitmap in bitmapState, which may differ from the image the gesture was
    // transformed against.
    val selection = next.constrained(source.width, source.height, ratio)
    zoom.floatValue = selection.zoom
    focusX.floatValue = selection.focusX
    focusY.floatValue = selection.focusY
}
