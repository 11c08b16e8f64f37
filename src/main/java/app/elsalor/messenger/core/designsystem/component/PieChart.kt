/*
 * Draws a donut ring whose arcs are sized by each slice's share of the summed non-negative values,
 * and lays centre text over it. The draw block and the tap handler work out the same ring geometry
 * from the shorter side of the canvas. Both walk the slices with a running angle that starts at
 * twelve o'clock, so a tap resolves to the arc drawn under it.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * A donut chart of [slices], drawn clockwise from twelve o'clock, with a value and a label in its
 * centre. When [interactive], a tap on the ring reports the slice under it.
 */
@Composable
fun ElsalorPieChart(
    slices: List<PieSlice>,
    centerValue: String,
    modifier: Modifier = Modifier,
    interactive: Boolean = false,
    centerLabel: String = "",
    onSliceClick: (PieSlice) -> Unit = {},
) {
    // Negative values count as zero, both here and in every sweep, so they never shrink other
    // slices.
    val total = slices.sumOf { it.value.coerceAtLeast(0L) }.toFloat()
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(
            Modifier
                .fillMaxSize()
                .then(
                    if (interactive && total > 0f) Modifier.pointerInput(slices) {
                        // atan2 gives -180..180 degrees from three o'clock, clockwise because
                        // screen y points down; adding 450 and taking mod 360 moves zero to twelve
                        // o'clock. For example, a tap straight above the centre gives -90 + 450 =
                        // 360, which becomes 0, and a tap to the right gives 90.
                        detectTapGestures { tap ->
                            val angle = (Math.toDegrees(atan2((tap.y - size.height / 2f).toDouble(), (tap.x - size.width / 2f).toDouble())) + 450.0) % 360.0
                            val radius = min(size.width, size.height) / 2f
                            val distance = hypot(tap.x - size.width / 2f, tap.y - size.height / 2f)
                            // Only taps on the ring itself count, from radius minus the stroke
                            // width out to the radius. With a diameter of 200 that is 68 to 100.
                            if (distance <= radius && distance >= radius - radius * 2f * 0.16f) {
                                // A null result, such as an angle left past the last end by float
                                // rounding, reports nothing.
                                sliceAtAngle(slices, total, angle.toFloat())?.let(onSliceClick)
                            }
                        }
                    } else Modifier,
                ),
        ) {
            val diameter = min(size.width, size.height)
            val strokeWidth = diameter * 0.16f
            // The stroke is centred on the arc path, so the arc is shrunk by one stroke width to
            // keep the outer edge inside the canvas. A 200 square gives a 168 arc at (16, 16).
            val arcSize = Size(diameter - strokeWidth, diameter - strokeWidth)
            val topLeft = Offset((size.width - arcSize.width) / 2f, (size.height - arcSize.height) / 2f)
            // drawArc counts from three o'clock, so -90 starts at twelve.
            var start = -90f
            // With a zero total nothing is drawn, which avoids dividing by zero; only the centre
            // text shows.
            if (total > 0f) {
                slices.forEach { slice ->
                    val sweep = slice.value.coerceAtLeast(0L) / total * 360f
                    drawArc(slice.color, start, sweep, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(strokeWidth))
                    start += sweep
                }
            }
        }
        // Declared after the Canvas, so the text is placed on top of the ring.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(centerValue, style = MaterialTheme.typography.headlineSmall)
            if (centerLabel.isNotEmpty()) {
                Text(centerLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The slice covering [angle] degrees, measured clockwise from twelve o'clock. */
internal fun sliceAtAngle(slices: List<PieSlice>, total: Float, angle: Float): PieSlice? {
    var end = 0f
    // firstOrNull stops at the first match, so end holds the running sum up to that slice. For
    // values 1 and 3, the ends are 90 and 360: angle 45 gives the first slice, and 90 gives the
    // second. A zero-value slice never raises end, so it is never returned.
    return slices.firstOrNull { slice ->
        end += slice.value.coerceAtLeast(0L) / total * 360f
        angle < end
    }
}
