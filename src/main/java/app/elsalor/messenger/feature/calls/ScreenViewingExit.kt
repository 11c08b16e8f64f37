package app.elsalor.messenger.feature.calls

/** What leaving a shared screen should do: the [view] to return to, and the
 * screen share to [pause], if there is one. */
data class ScreenViewingExit(val view: CallVideoViewState, val pause: ScreenShareKey?)
