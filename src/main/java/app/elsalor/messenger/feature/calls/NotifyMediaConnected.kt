package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallInfo

/**
 * Internal entry point so onMediaConnected can be called within this module.
 */
internal fun CallController.notifyMediaConnected(info: CallInfo) {
  onMediaConnected(info)
}
