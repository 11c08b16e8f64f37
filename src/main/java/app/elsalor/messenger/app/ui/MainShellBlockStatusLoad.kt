/*
 * Looks up whether a one-to-one chat's peer is blocked and publishes the answer through the given
 * Compose state.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.repository.UserRepository

internal suspend fun loadMainShellBlockStatus(
    isGroupChat: Boolean,
    directPeerId: String?,
    repository: UserRepository,
    fetchedBlockStatus: MutableState<Boolean?>,
) {
    // Group chats, a missing peer id and a failed lookup all store null.
    val value = if (isGroupChat || directPeerId == null) {
        null
    } else {
        try {
            repository.getBlockStatus(directPeerId)
        } catch (e: Exception) {
            null
        }
    }
    fetchedBlockStatus.value = value
}
