package app.elsalor.messenger.feature.calls

/** Basis on which packet loss is computed. */
enum class DiagnosticLossBasis(val code: String) {
    /**
     * Compare and emit the code string; renaming an entry leaves it unchanged.
     */
    Received("received-plus-lost"),
    Sent("sent-packets"),
}
