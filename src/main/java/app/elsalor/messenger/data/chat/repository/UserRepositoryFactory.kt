package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.repository.UserRepository
import app.elsalor.messenger.data.chat.remote.HttpUserRemoteDataSource

/**
 * Composition-root helper that builds the HTTP-backed [UserRepository]
 * ([HttpUserRepository]) for the given API base URL and token.
 */
fun createUserRepository(
    apiBaseUrl: String,
    token: String,
): UserRepository {
    // No demo-token check here, unlike createRealtimeClient; an HTTP client is always built.
    val remote = HttpUserRemoteDataSource(
        baseApiUrl = apiBaseUrl,
        token = token,
    )
    return HttpUserRepository(remote = remote)
}
