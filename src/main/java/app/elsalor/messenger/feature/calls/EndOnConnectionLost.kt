package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallState

internal fun CallController.endOnConnectionLost() {
  // Only Active or Connecting calls end as ConnectionLost; others are ignored.
  when (_state.value) {
    is CallState.Active,
    is CallState.Connecting -> transitionToEnded(CallState.EndReason.ConnectionLost)
    else -> Unit
  }
}
