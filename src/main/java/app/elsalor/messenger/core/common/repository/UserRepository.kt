/*
 * Suspend contract for searching users by query and blocking, unblocking, or checking users by id.
 */
package app.elsalor.messenger.core.common.repository

import app.elsalor.messenger.core.common.model.UserSearchResult

interface UserRepository {
    suspend fun searchUsers(query: String): List<UserSearchResult>
    suspend fun blockUser(userId: String)
    suspend fun unblockUser(userId: String)
    suspend fun getBlockStatus(userId: String): Boolean
}
