/*
 * Holds one call adaptation step as optional fields: the level applied or attempted, the decision
 * or error, and the screen-share settings involved. Each field defaults to null, so callers set
 * only what they know.
 */
package app.elsalor.messenger.feature.calls

data class CallAdaptationDiagnostic(
    val level: Int? = null,
    val decision: AdaptationDecision? = null,
    val error: AdaptationError? = null,
    val profile: ScreenShareProfile? = null,
    val target: ScreenCaptureTarget? = null,
    val codecSelection: ScreenCodecSelection? = null,
    val mixedScreenAudio: Boolean? = null,
    val voiceNoiseSuppression: Boolean? = null,
    val basis: ScreenAdaptationBasis? = null,
    val attemptedLevel: Int? = null
)
