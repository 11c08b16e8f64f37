package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class GroupCallControllerObserveMediaStateCollector(
    private val controller: GroupCallController,
    private val session: LiveKitSession,
) : FlowCollector<CallDiagnosticsState> {
    override suspend fun emit(state: CallDiagnosticsState) {
        // Drops emissions from a session that is no longer the controller's current one.
        if (controller.liveKitSession === session) controller._diagnostics.value = state
    }
}
