/*
 * Describes a crop window as a zoom factor from 1 to 5 and a focus point given as a fraction of
 * image width and height. bounds turns that state into a pixel rectangle of the requested aspect
 * ratio, and it is clamped inside the image. transformed applies a pinch and pan gesture measured
 * in viewport pixels. constrained then writes the clamped center back as the focus, so the stored
 * state matches the rectangle actually shown.
 */
package app.elsalor.messenger.feature.settings

import android.graphics.RectF

import kotlin.math.min
import kotlin.ranges.coerceIn

internal data class CropSelection(
    val zoom: Float = 1f,
    val focusX: Float = .5f,
    val focusY: Float = .5f
) {
    /**
     * With width 1000, height 500, aspect 1 and zoom 2, the crop is min(1000, 500) / 2 = 250
     * square, and a focusX of 0.05 (50 px) is pushed to the 125 px minimum center.
     */
    fun bounds(width: Int, height: Int, aspect: Float): RectF {
        require(width > 0 && height > 0 && aspect.isFinite() && aspect > 0f)
        val safeZoom = if (zoom.isFinite()) zoom.coerceIn(1f, 5f) else 1f
        val fullWidth = width.toFloat()
        val fullHeight = height.toFloat()
        val cropWidth = min(fullWidth, fullHeight * aspect) / safeZoom
        val cropHeight = cropWidth / aspect
        val safeX = if (focusX.isFinite()) focusX else .5f
        val safeY = if (focusY.isFinite()) focusY else .5f
        val centerX = (safeX * fullWidth).coerceIn(cropWidth / 2f, fullWidth - cropWidth / 2f)
        val centerY = (safeY * fullHeight).coerceIn(cropHeight / 2f, fullHeight - cropHeight / 2f)
        return RectF(
            centerX - cropWidth / 2f,
            centerY - cropHeight / 2f,
            centerX + cropWidth / 2f,
            centerY + cropHeight / 2f
        )
    }

    fun transformed(
        width: Int,
        height: Int,
        aspect: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        panX: Float = 0f,
        panY: Float = 0f,
        scale: Float = 1f,
        anchorX: Float = .5f,
        anchorY: Float = .5f
    ): CropSelection {
        // A viewport with no positive size would make the pan division meaningless, so the
        // selection is returned unchanged.
        if (viewportWidth <= 0f || viewportHeight <= 0f) return this
        val currentBounds = bounds(width, height, aspect)
        val next = copy(zoom = (zoom * scale).coerceIn(1f, 5f))
        val nextBounds = next.bounds(width, height, aspect)
        // The anchor keeps the pinch point fixed while the size changes. The pan is scaled from
        // viewport pixels into image pixels and subtracted, so dragging right moves the window
        // left. For example, a 500 px crop at left 0 shrinking to 250 with anchor 0.5 and no pan
        // gives a center of 0 + 125 + 125 = 250.
        val centerX = currentBounds.left +
            (currentBounds.width() - nextBounds.width()) * anchorX +
            nextBounds.width() / 2f -
            nextBounds.width() * panX / viewportWidth
        val centerY = currentBounds.top +
            (currentBounds.height() - nextBounds.height()) * anchorY +
            nextBounds.height() / 2f -
            nextBounds.height() * panY / viewportHeight
        return next.copy(
            focusX = centerX / width,
            focusY = centerY / height
        ).constrained(width, height, aspect)
    }

    /**
     * Non-finite focus values fall back to the center inside bounds, so the copy always holds
     * finite focus coordinates.
     */
    fun constrained(width: Int, height: Int, aspect: Float): CropSelection {
        val bounds = bounds(width, height, aspect)
        return copy(
            zoom = zoom.coerceIn(1f, 5f),
            focusX = bounds.centerX() / width,
            focusY = bounds.centerY() / height
        )
    }
}
