package app.elsalor.messenger.feature.calls

import android.util.Log

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallState

private fun handleRemoteMediaLeft(
    controller: CallController,
    identity: String,
    info: CallInfo,
    generation: Long,
    peerReconnectGrace: CallPeerReconnectGrace,
) {
    synchronized(controller.stateLock) {
        // Ignores other identities, stale setups and calls not yet Active; nothing here ends the
        // call.
        if (identity != info.remoteUserId ||
            !controller.isCurrentSetup(info, generation) ||
            controller._state.value !is CallState.Active
        ) return@synchronized

        Log.w("CallController", "Remote media left; waiting for reconnect or terminal signaling")

        controller.requestCallSession()
        peerReconnectGrace.disconnected()
    }
}
