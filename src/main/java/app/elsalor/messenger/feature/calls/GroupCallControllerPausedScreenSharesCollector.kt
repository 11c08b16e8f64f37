package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class GroupCallControllerPausedScreenSharesCollector(
    private val controller: GroupCallController,
    private val session: LiveKitSession,
) : FlowCollector<Map<ScreenShareKey, PausedScreenShare>> {
    override suspend fun emit(shares: Map<ScreenShareKey, PausedScreenShare>) {
        // Drops shares from a replaced session so stale paused screen shares never overwrite
        // state.
        if (controller.liveKitSession === session) controller._pausedScreenShares.value = shares
    }
}
