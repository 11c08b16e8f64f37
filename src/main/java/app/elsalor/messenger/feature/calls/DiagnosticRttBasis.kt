package app.elsalor.messenger.feature.calls

/** Round-trip latency measurement basis. */
enum class DiagnosticRttBasis(val code: String) { Ice("ice-sfu"), Rtcp("rtcp-sfu") }
