package app.elsalor.messenger.feature.calls

internal class GroupCallControllerObserveMediaState(
    private val session: LiveKitSession,
    private val controller: GroupCallController,
) {
    /**
     * Suspends for as long as the session's diagnostics flow keeps emitting.
     */
    suspend operator fun invoke() {
        session.diagnostics.collect(GroupCallControllerObserveMediaStateCollector(controller, session))
    }
}
