/*
 * Turns a quality and a mode into a capture target at a level that is clamped to 0..2. Text keeps
 * the full 16:9 size and drops to 15, 10 or 5 fps. Motion keeps 30 fps and scales the size by 1.0,
 * 0.75 or 0.5.
 */
package app.elsalor.messenger.feature.calls

import kotlin.math.roundToInt

data class ScreenShareProfile(
    val quality: ScreenShareQuality = ScreenShareQuality.P1080,
    val mode: ScreenShareMode = ScreenShareMode.Text,
) {
    val fps: Int get() = if (mode == ScreenShareMode.Text) 15 else 30
    fun target(level: Int): ScreenCaptureTarget {
        val scale = if (mode == ScreenShareMode.Text) 1.0 else {
            listOf(1.0, 0.75, 0.5)[level.coerceIn(0, 2)]
        }
        // The width is worked out in integers before scaling: P720 gives 720*16/9 = 1280, and at
        // 0.75 that is 960 by 540.
        return ScreenCaptureTarget(
            width = (quality.height * 16 / 9 * scale).roundToInt(),
            height = (quality.height * scale).roundToInt(),
            fps = if (mode == ScreenShareMode.Text) {
                listOf(15, 10, 5)[level.coerceIn(0, 2)]
            } else {
                30
            },
        )
    }
}
