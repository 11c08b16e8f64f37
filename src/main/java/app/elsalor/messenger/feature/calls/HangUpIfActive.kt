package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallState

internal fun CallController.hangUpIfActive() {
  // Only an Active call is hung up; other states do nothing.
  if (_state.value is CallState.Active) hangUp()
}
