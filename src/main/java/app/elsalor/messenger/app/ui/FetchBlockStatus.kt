/*
 * Loads a direct peer's block status into Compose state; group chats or a null peer id leave the
 * state untouched.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.repository.UserRepository

suspend fun fetchBlockStatus(
    isGroupChat: Boolean,
    directPeerId: String?,
    groupUserRepository: UserRepository,
    fetchedBlockStatus: MutableState<Boolean?>,
) {
    if (isGroupChat) {
        return
    }
    val peerId = directPeerId ?: return
    // A thrown exception stores null, overwriting any earlier result.
    fetchedBlockStatus.value = try {
        groupUserRepository.getBlockStatus(peerId)
    } catch (_: Exception) {
        null
    }
}
