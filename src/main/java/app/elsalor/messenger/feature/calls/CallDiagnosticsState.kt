/*
 * Holds whether diagnostics collection is active, plus its collected samples and screen-quality
 * events.
 */
package app.elsalor.messenger.feature.calls

data class CallDiagnosticsState(
    val active: Boolean = false,
    val samples: List<CallDiagnosticSnapshot> = emptyList(),
    val screenQualityEvents: List<ScreenQualityEvent> = emptyList()
)
