/*
 * Fetches the block status of a direct chat's peer into a Compose state, which holds null for a
 * group chat, a missing peer or a failed lookup.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.repository.UserRepository

internal suspend fun loadBlockStatus(
    isGroupChat: Boolean,
    directPeerId: String?,
    profileUserRepository: UserRepository,
    fetchedBlockStatus: MutableState<Boolean?>,
) {
    val peerId = directPeerId
    if (isGroupChat || peerId == null) {
        fetchedBlockStatus.value = null
        return
    }
    // Any exception becomes null, which overwrites an earlier status.
    val status = try {
        profileUserRepository.getBlockStatus(peerId)
    } catch (e: Exception) {
        null
    }
    fetchedBlockStatus.value = status
}
