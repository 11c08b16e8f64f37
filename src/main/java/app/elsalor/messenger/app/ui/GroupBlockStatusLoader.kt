/*
 * Builds a suspending task that fetches a direct chat peer's block status and stores it in Compose
 * state. For group chats, or when the peer id is null, the state is left as it was.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.repository.UserRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The CoroutineScope argument is accepted but not used.
 */
internal fun GroupBlockStatusLoader(
    isGroupChat: Boolean,
    directPeerId: String?,
    groupUserRepository: UserRepository,
    fetchedBlockStatus: MutableState<Boolean?>,
): suspend (CoroutineScope) -> Unit = { _ ->
    if (!isGroupChat) {
        val peerId = directPeerId
        if (peerId != null) {
            // A failed lookup leaves the status unknown (null).
            val status = try {
                groupUserRepository.getBlockStatus(peerId)
            } catch (e: Exception) {
                null
            }
            fetchedBlockStatus.value = status
        }
    }
}
