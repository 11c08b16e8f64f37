package app.elsalor.messenger.feature.calls

/**
 * Names the two media directions, each with a lowercase string code.
 */
enum class DiagnosticDirection(val code: String) {
    Send("send"),
    Receive("receive"),
}
