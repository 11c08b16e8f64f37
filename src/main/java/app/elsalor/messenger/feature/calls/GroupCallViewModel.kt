/*
 * Builds one group call controller, with its own signaling client and audio manager, running in
 * this view model's scope. The controller is published to the registry on creation. When the view
 * model is cleared, it is removed from the registry unless another controller has replaced it, and
 * the call is then left. startOrJoin acts only on its first call for each instance.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.data.realtime.RealtimeClient

class GroupCallViewModel(
    private val appContext: Context,
    realtimeClient: RealtimeClient,
    currentUserId: String,
    currentUserDisplayName: String,
    currentUserAvatarUrl: String?,
    apiBaseUrl: String,
    authToken: String,
    callSoundsEnabled: () -> Boolean = { true }
) : ViewModel() {
    private var started = false
    // The sounds flag is kept as a lambda, so the setting is not fixed when the audio manager is
    // built.
    private val audioManager = CallAudioManager(appContext).also { it.soundsEnabled = callSoundsEnabled }
    val controller = GroupCallController(
        signalingClient = GroupCallSignalingClient(
            realtimeClient = realtimeClient,
            currentUserId = currentUserId,
            currentUserDisplayName = currentUserDisplayName,
            currentUserAvatarUrl = currentUserAvatarUrl
        ),
        audioManager = audioManager,
        appContext = appContext,
        currentUserId = currentUserId,
        currentUserDisplayName = currentUserDisplayName,
        currentUserAvatarUrl = currentUserAvatarUrl,
        apiBaseUrl = apiBaseUrl,
        authToken = authToken,
        scope = viewModelScope
    )

    init {
        GroupCallControllerRegistry.current = controller
    }

    fun startOrJoin(
        roomId: String,
        chatId: String,
        callType: CallType,
        callInstanceId: String? = null
    ) {
        // started is never reset, so repeated calls, such as those after recomposition, cannot
        // start or join a second call.
        if (started) return
        started = true
        // A prefixed id such as group-call-42 becomes 42, and an id without the prefix passes
        // through unchanged.
        val grpId = roomId.removePrefix("group-call-")
        // A blank room id means there is no existing call to join, so a new one is started.
        if (roomId.isBlank()) {
            controller.startCall(chatId, callType)
        } else {
            controller.joinCall(grpId, chatId, callType, callInstanceId)
        }
    }

    override fun onCleared() {
        // The identity check clears the registry only while it still points at this controller, so
        // a newer controller stays registered.
        if (GroupCallControllerRegistry.current === controller) {
            GroupCallControllerRegistry.current = null
        }
        // leaveCall runs on every clear, even if startOrJoin was never called.
        controller.leaveCall()
        super.onCleared()
    }

    companion object {
        fun factory(
            context: Context,
            realtimeClient: RealtimeClient,
            currentUserId: String,
            currentUserDisplayName: String,
            currentUserAvatarUrl: String?,
            apiBaseUrl: String,
            authToken: String,
            callSoundsEnabled: () -> Boolean = { true }
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return GroupCallViewModel(
                    context.applicationContext,
                    realtimeClient,
                    currentUserId,
                    currentUserDisplayName,
                    currentUserAvatarUrl,
                    apiBaseUrl,
                    authToken,
                    callSoundsEnabled
                ) as T
            }
        }
    }
}
