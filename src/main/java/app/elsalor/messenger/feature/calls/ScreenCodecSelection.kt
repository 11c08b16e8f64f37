/*
 * Result of the screen codec probe; defaults mean VP8 with the check unavailable.
 */
package app.elsalor.messenger.feature.calls

data class ScreenCodecSelection(
    val codec: DiagnosticCodec = DiagnosticCodec.Vp8,
    val check: ScreenCodecCheck = ScreenCodecCheck.Unavailable,
    val svc: Boolean = false,
    val fallback: Boolean = false
)
