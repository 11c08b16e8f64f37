/*
 * Picks the controller for a chat and room, falling back to any controller whose call is Active.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberGroupCallRouteController(
    roomId: String,
    chatId: String
): GroupCallController? {
    // Cached until roomId or chatId changes, so later registry updates are not picked up.
    return remember(roomId, chatId) {
        GroupCallControllerRegistry.forRoom(roomId, chatId)
            ?: GroupCallControllerRegistry.current
                ?.takeIf { it.state.value is GroupCallController.GroupCallUiState.Active }
    }
}
