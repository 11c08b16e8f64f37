/*
 * Volume setting whose gain is percent divided by 100, or 0.0 when muted. A percent outside 0..100
 * throws.
 */
package app.elsalor.messenger.feature.calls

data class CallAudioLevel(
    val percent: Int = 100,
    val muted: Boolean = false
) {
    init {
        require(percent in 0..100)
    }

    val gain: Double
        get() = if (muted) 0.0 else percent / 100.0
}
