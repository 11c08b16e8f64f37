package app.elsalor.messenger.feature.calls

/** One audio output a call can be routed to; [id] is stable while the device stays attached. */
data class CallAudioRoute(
    val id: String,
    val label: String,
    val type: CallAudioRouteType,
)

enum class CallAudioRouteType {
    Earpiece,
    Speaker,
    Wired,
    Bluetooth,
}
