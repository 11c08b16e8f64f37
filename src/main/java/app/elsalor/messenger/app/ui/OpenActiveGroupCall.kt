package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.calls.GroupCallController

/**
 * Route must be AppRoute.GroupCall, but the cast only runs once a call is active.
 */
internal fun openActiveGroupCall(
    controller: GroupCallController?,
    route: AppRoute,
    navState: MainShellState
) {
    // A null controller or any state other than Active leaves navigation untouched.
    val active = controller?.state?.value
    val state = (active as? GroupCallController.GroupCallUiState.Active)?.groupCallState ?: return
    // The route already shows the active call's chat and room (a blank room id matches any room).
    if (state.chatId == (route as AppRoute.GroupCall).chatId &&
        (route.roomId.isBlank() || state.roomId == route.roomId)
    ) {
        return
    }
    navState.openGroupCall(
        roomId = state.roomId,
        chatId = state.chatId,
        callType = if (state.callType == CallType.Video) "video" else "audio"
    )
}
