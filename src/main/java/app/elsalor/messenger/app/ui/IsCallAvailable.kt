/*
 * Wraps availableForCall for internal callers, passing the call state unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.CallState

internal fun isCallAvailable(callState: CallState): Boolean = availableForCall(callState)
