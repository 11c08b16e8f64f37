package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallType

fun preferredCallAudioRoute(
    routes: List<CallAudioRoute>,
    callType: CallType?,
    chosenId: String?,
    chosenType: CallAudioRouteType?
): String? {
    // A chosen id wins; if that route is gone, the first route of the chosen type is used.
    routes.firstOrNull { it.id == chosenId }?.let { return it.id }
    routes.firstOrNull { it.type == chosenType }?.let { return it.id }
    // Wired and Bluetooth come first; video calls then prefer the speaker, other calls the earpiece.
    val order = listOf(CallAudioRouteType.Wired, CallAudioRouteType.Bluetooth) +
        if (callType == CallType.Video) {
            listOf(CallAudioRouteType.Speaker, CallAudioRouteType.Earpiece)
        } else {
            listOf(CallAudioRouteType.Earpiece, CallAudioRouteType.Speaker)
        }
    // Null when no route has a listed type, such as an empty list.
    return order.firstNotNullOfOrNull { type -> routes.firstOrNull { it.type == type }?.id }
}
