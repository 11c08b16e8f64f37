package app.elsalor.messenger.feature.calls

/** Machine-readable result of an individual diagnostic collection. */
enum class DiagnosticStatus(val code: String) {
    Measured("measured"), Unavailable("unavailable"), Unsubscribed("unsubscribed"),
    /**
     * Error's code is "collection-error", so it differs from the entry name.
     */
    Reconnecting("reconnecting"), Error("collection-error"),
}
