package app.elsalor.messenger.feature.calls

/**
 * Enumerates ICE candidate types, each with its lowercase type string as code.
 */
enum class DiagnosticCandidate(val code: String) {
    Host("host"),
    Srflx("srflx"),
    Prflx("prflx"),
    Relay("relay"),
}
