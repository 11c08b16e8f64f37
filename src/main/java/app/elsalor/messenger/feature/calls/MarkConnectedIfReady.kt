package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallState

private fun markConnectedIfReady(
    controller: CallController,
    info: CallInfo,
    generation: Long,
    peerReconnectGrace: CallPeerReconnectGrace,
) {
    synchronized(controller.stateLock) {
        if (!controller.isCurrentSetup(info, generation)) return@synchronized
        peerReconnectGrace.connected()
        // Media counts as connected only when its ready generation matches this setup, and an
        // Active call is never reported again.
        controller.mediaReadyGeneration?.takeIf { it == generation }?.let {
            if (controller._state.value !is CallState.Active) {
                controller.onMediaConnected(info)
            }
        }
    }
}
