/*
 * Holds one timed sample of per-track call diagnostics.
 */
package app.elsalor.messenger.feature.calls

data class CallDiagnosticSnapshot(val at: String, val elapsedMs: Long, val tracks: List<CallDiagnosticTrack>)
