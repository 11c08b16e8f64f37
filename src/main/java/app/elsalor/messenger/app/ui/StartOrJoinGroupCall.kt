package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.calls.GroupCallViewModel

import kotlinx.coroutines.CoroutineScope

// Starts or joins the group call described by the current GroupCall route.
internal class StartOrJoinGroupCall(
    private val groupCallViewModel: GroupCallViewModel,
    private val currentRoute: AppRoute,
    private val callType: CallType,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // currentRoute is fixed when this object is built. It must be an AppRoute.GroupCall, or
        // the cast throws ClassCastException.
        groupCallViewModel.startOrJoin((currentRoute as AppRoute.GroupCall).roomId, currentRoute.chatId, callType, currentRoute.callInstanceId)
    }
}
