package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.common.repository.UserRepository
import app.elsalor.messenger.data.chat.remote.HttpUserRemoteDataSource

/**
 * [UserRepository] concreto respaldado por HTTP contra el backend de ElsaLor.
 *
 * Delega en [HttpUserRemoteDataSource]. Cada método simplemente mapea el DTO
 * del remote al modelo de dominio del repositorio. Las excepciones de red
 * se propagan al caller.
 */
class HttpUserRepository(
    private val remote: HttpUserRemoteDataSource,
) : UserRepository {

    override suspend fun searchUsers(query: String): List<UserSearchResult> {
        val dtos = remote.searchUsers(query)
        // Maps field by field and keeps the remote order; an empty result gives an empty list.
        return dtos.map { dto ->
            UserSearchResult(
                id = dto.id,
                username = dto.username,
                displayName = dto.displayName,
                avatarUrl = dto.avatarUrl,
            )
        }
    }

    override suspend fun blockUser(userId: String) {
        remote.blockUser(userId)
    }

    override suspend fun unblockUser(userId: String) {
        remote.unblockUser(userId)
    }

    /**
     * Returns the remote flag unchanged, with no caching.
     */
    override suspend fun getBlockStatus(userId: String): Boolean {
        return remote.getBlockStatus(userId)
    }
}
