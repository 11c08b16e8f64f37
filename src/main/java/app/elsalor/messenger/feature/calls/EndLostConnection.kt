package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallState

/**
 * Ends the call as lost, provided this setup is still the current one. The check runs
 * under the state lock.
 */
private fun endLostConnection(controller: CallController, info: CallInfo, generation: Long) {
    synchronized(controller.stateLock) {
        if (!controller.isCurrentSetup(info, generation)) return@synchronized
        // Only Outgoing, Connecting or Active calls are ended; any other state is left untouched.
        when (controller._state.value) {
            is CallState.Outgoing, is CallState.Active, is CallState.Connecting -> {
                // The peer is signalled before the local state moves to ended.
                controller.signalingClient.emitEnd(info.callId, info.remoteUserId, controller.currentUserId)
                controller.transitionToEnded(CallState.EndReason.ConnectionLost)
            }
            else -> Unit
        }
    }
}
