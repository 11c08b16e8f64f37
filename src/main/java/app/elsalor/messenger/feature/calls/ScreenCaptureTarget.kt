/*
 * Computes an even-sized output that fits within the bounds, never upscaling, and swaps width and
 * height for portrait sources.
 */
package app.elsalor.messenger.feature.calls

data class ScreenCaptureTarget(val width: Int, val height: Int, val fps: Int) {
    fun fit(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        require(sourceWidth > 0 && sourceHeight > 0)
        val scale = minOf(
            1.0,
            (if (sourceWidth >= sourceHeight) width else height) / sourceWidth.toDouble(),
            (if (sourceWidth >= sourceHeight) height else width) / sourceHeight.toDouble(),
        )
        // Rounds down to an even number, with a minimum of 2: for example, 3.0 becomes 2.
        fun even(value: Double) = (value.toInt() / 2 * 2).coerceAtLeast(2)
        // Example: a 1280x720 target fits a 2560x1440 source to 1280x720, and a 1440x2560 source
        // to 720x1280.
        return even(sourceWidth * scale) to even(sourceHeight * scale)
    }
}
