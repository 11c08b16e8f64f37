package app.elsalor.messenger.feature.calls

/**
 * Lists limitation reasons: none, CPU, bandwidth or other, each with a string code.
 */
enum class DiagnosticLimitation(val code: String) {
    None("none"),
    Cpu("cpu"),
    Bandwidth("bandwidth"),
    Other("other"),
}
