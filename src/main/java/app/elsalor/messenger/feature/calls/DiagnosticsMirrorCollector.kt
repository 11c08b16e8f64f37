package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticsMirrorCollector(
    private val controller: CallController,
    private val session: LiveKitSession,
) : FlowCollector<CallDiagnosticsState> {
    override suspend fun emit(value: CallDiagnosticsState) {
        // Values from a session that is no longer current are dropped.
        if (controller.liveKitSession === session) controller._diagnostics.value = value
    }
}
