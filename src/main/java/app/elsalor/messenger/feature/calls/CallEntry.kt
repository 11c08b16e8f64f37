/*
 * Starts a new call when no call is live, and otherwise restores the existing one.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallState

fun handleDirectCallEntry(
    state: CallState,
    onRestore: () -> Unit,
    onStart: () -> Unit
) {
    // Any state other than Idle, Ended or Failed counts as a live call.
    if (state is CallState.Idle || state is CallState.Ended || state is CallState.Failed) {
        onStart()
    } else {
        onRestore()
    }
}
