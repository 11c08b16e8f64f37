/*
 * Describes one media track in a call's diagnostics: its stream, participant, optional layer,
 * direction, source, and mute, subscription and status state, plus optional quality and network
 * measurements.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

/**
 * Every field from codec onward defaults to null, so a track can be built from identity and state
 * alone; rtt and loss each pair with a basis field, and loss also has its own interval.
 */
data class CallDiagnosticTrack(
    val stream: Int,
    val participant: Int,
    val layer: Int?,
    val direction: DiagnosticDirection,
    val source: CallMediaSource,
    val muted: Boolean,
    val subscribed: Boolean?,
    val status: DiagnosticStatus,
    val codec: DiagnosticCodec? = null,
    val width: Double? = null,
    val height: Double? = null,
    val fps: Double? = null,
    val frames: Double? = null,
    val bitrate: Double? = null,
    val intervalMs: Double? = null,
    val rtt: Double? = null,
    val rttBasis: DiagnosticRttBasis? = null,
    val jitter: Double? = null,
    val loss: Double? = null,
    val lossIntervalMs: Double? = null,
    val lossBasis: DiagnosticLossBasis? = null,
    val limitation: DiagnosticLimitation? = null,
    val transport: DiagnosticProtocol? = null,
    val candidate: DiagnosticCandidate? = null,
    val remoteCandidate: DiagnosticCandidate? = null,
    val relayProtocol: DiagnosticProtocol? = null,
    val availableOutgoingBitrate: Double? = null,
    val adaptation: CallAdaptationDiagnostic? = null,
)
