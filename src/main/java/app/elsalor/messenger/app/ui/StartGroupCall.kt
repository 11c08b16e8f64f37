/*
 * Starts or joins a group call using the room and chat ids taken from the current route, which
 * must be a GroupCall.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.calls.GroupCallViewModel

internal fun startGroupCall(groupCallViewModel: GroupCallViewModel, currentRoute: AppRoute, callType: CallType) {
    // A route of any other type makes the first cast throw ClassCastException before the view
    // model is called.
    groupCallViewModel.startOrJoin((currentRoute as AppRoute.GroupCall).roomId, (currentRoute as AppRoute.GroupCall).chatId, callType)
}
