/*
 * Pairs a CallAdaptationDiagnostic with its accompanying at string.
 */
package app.elsalor.messenger.feature.calls

data class ScreenQualityEvent(val at: String, val value: CallAdaptationDiagnostic)
