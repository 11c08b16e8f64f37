/*
 * Forwards the search query unchanged to the user repository and returns its result list; unlike
 * the chat helpers, it needs no route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.common.repository.UserRepository

internal suspend fun searchShellUsers(
    repository: UserRepository,
    query: String,
): List<UserSearchResult> = repository.searchUsers(query)
