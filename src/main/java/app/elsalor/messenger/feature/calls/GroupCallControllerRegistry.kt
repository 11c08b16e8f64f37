/*
 * Keeps one group call controller for the whole process in a state flow, so collectors of active
 * see every controller assigned through current. Callers use it to decide whether a realtime
 * connection is needed and to find the controller for a given chat and room.
 */
package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GroupCallControllerRegistry {
    private val _active = MutableStateFlow<GroupCallController?>(null)
    val active: StateFlow<GroupCallController?> = _active

    var current: GroupCallController?
        get() = _active.value
        set(value) {
            _active.value = value
        }

    /**
     * True only while a controller exists and its state is Active or Joining; a null controller
     * gives false.
     */
    val needsRealtimeConnection: Boolean
        get() = when (current?.state?.value) {
            is GroupCallController.GroupCallUiState.Active,
            is GroupCallController.GroupCallUiState.Joining -> true
            else -> false
        }

    // A blank roomId matches any active call in the given chat.
    fun forRoom(roomId: String, chatId: String): GroupCallController? {
        val controller = current ?: return null
        val active = controller.state.value as? GroupCallController.GroupCallUiState.Active
        val call = active?.groupCallState ?: return null
        if (call.chatId != chatId) return null
        if (roomId.isNotBlank() && active.groupCallState.roomId != roomId) return null
        return controller
    }
}
