/*
 * Builds a pretty-printed JSON diagnostic report from CallDiagnosticsState: the newest 60 quality
 * transitions and stats samples, each sample's per-track measurements, and fixed blocks of
 * platform, unit, audio policy and camera policy metadata. Every object goes through jsonObj,
 * which passes values through safeJsonValue so missing or non-finite numbers stay present as JSON
 * null. Adaptation details are flattened by the private json extension. The policy blocks are
 * constants written by this code, not read from the state.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object CallDiagnosticReport {
    fun json(state: CallDiagnosticsState, createdAt: Instant = Instant.now()): String {
        val transitions = JSONArray()
        // takeLast keeps the newest 60 entries, matching the maxSamples value written below;
        // shorter lists are kept whole.
        state.screenQualityEvents.takeLast(60).forEach { transition ->
            transitions.put(jsonObj("at" to transition.at, "quality" to transition.value.json()))
        }
        val samples = JSONArray()
        state.samples.takeLast(60).forEach { sample ->
            val tracks = JSONArray()
            sample.tracks.forEach { track ->
                val adaptationJson = track.adaptation?.json()
                tracks.put(jsonObj(
                    "id" to "stream-${track.stream}",
                    "participant" to if (track.participant == 0) "local" else "peer-${track.participant}",
                    "layer" to track.layer,
                    "direction" to track.direction.code,
                    "source" to when (track.source) {
                        CallMediaSource.Camera -> "camera"
                        CallMediaSource.ScreenVideo -> "screen_share"
                        CallMediaSource.Microphone -> "microphone"
                        CallMediaSource.ScreenAudio -> "screen_share_audio"
                        CallMediaSource.Unknown -> "unknown"
                    },
                    "muted" to track.muted,
                    "subscribed" to track.subscribed,
                    "status" to track.status.code,
                    "codec" to track.codec?.code,
                    "width" to track.width, "height" to track.height,
                    "fps" to track.fps, "frames" to track.frames,
                    "bitrate" to track.bitrate, "intervalMs" to track.intervalMs,
                    "rtt" to track.rtt,
                    "rttBasis" to track.rttBasis?.code,
                    "jitter" to track.jitter,
                    "loss" to track.loss, "lossIntervalMs" to track.lossIntervalMs,
                    "lossBasis" to track.lossBasis?.code,
                    "limitation" to track.limitation?.code,
                    "transport" to track.transport?.code,
                    "candidate" to track.candidate?.code,
                    "remoteCandidate" to track.remoteCandidate?.code,
                    "relayProtocol" to track.relayProtocol?.code,
                    "availableOutgoingBitrate" to track.availableOutgoingBitrate,
                    "adaptation" to adaptationJson,
                ))
            }
            // Each sample holds its timestamp, elapsed milliseconds and the tracks array built
            // above.
            samples.put(jsonObj("at" to sample.at, "elapsedMs" to sample.elapsedMs, "tracks" to tracks))
        }
        // toString(2) indents the output by two spaces per level.
        return jsonObj(
            "version" to 2,
            "platform" to "android",
            "sdk" to "livekit-2.12.1/webrtc-125.6422.06.1",
            "measurement" to "rtc-stats",
            "createdAt" to createdAt.toString(),
            "samplePeriodMs" to 2_000,
            "maxSamples" to 60,
            "units" to jsonObj("bitrate" to "bit/s", "availableOutgoingBitrate" to "bit/s", "rtt" to "ms", "jitter" to "ms", "loss" to "%"),
            "samples" to samples,
            "screenQualityEvents" to transitions,
            "audioPolicy" to jsonObj(
                "voiceMaxBitrate" to 24_000,
                "voiceChannels" to 1,
                "voiceDtx" to true,
                "voiceRed" to true,
                "screenTargetBitrate" to 64_000,
                "screenTargetChannels" to 2,
                "screenTargetDtx" to false,
                "screenTargetRed" to true,
                "independentScreenProfileAvailable" to false,
                "screenTransport" to "mixed-voice-profile",
            ),
            "cameraPolicy" to jsonObj("maxBitrate" to 1_700_000, "maxFps" to 30, "rtpPriorityAvailable" to false),
        ).toString(2)
    }

    /**
     * Routing every value through safeJsonValue matters because JSONObject.put with a plain null
     * removes the key, whereas JSONObject.NULL keeps it, so each report has the same keys.
     */
    private fun jsonObj(vararg values: Pair<String, Any?>): JSONObject = JSONObject().apply { values.forEach { (key, value) -> put(key, safeJsonValue(value)) } }

    // Nulls and non-finite doubles are written as JSON null.
    private fun safeJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Double -> if (value.isFinite()) value else JSONObject.NULL
        else -> value
    }

    /**
     * A null profile, target or codecSelection turns each field read from it into JSON null
     * instead of throwing.
     */
    private fun CallAdaptationDiagnostic.json() = jsonObj(
        "level" to level, "decision" to decision?.code,
        "error" to error?.code,
        "profileHeight" to profile?.quality?.height, "mode" to profile?.mode?.name?.lowercase(),
        "maxBitrate" to profile?.quality?.bitrate,
        "targetWidth" to target?.width, "targetHeight" to target?.height,
        "targetFps" to target?.fps,
        "codecCheck" to codecSelection?.check?.code,
        "selectedCodec" to codecSelection?.codec?.code,
        "scalabilityMode" to codecSelection?.takeIf { it.codec == DiagnosticCodec.Vp9 }?.let { if (it.svc) "L3T3_KEY" else "L1T1" },
        "fallback" to codecSelection?.fallback,
        "mixedScreenAudio" to mixedScreenAudio, "voiceNoiseSuppression" to voiceNoiseSuppression,
        "basis" to basis?.code, "attemptedLevel" to attemptedLevel
    )
}
