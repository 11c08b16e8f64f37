package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

// Joins a public group through the repository and returns its result.
internal class JoinPublicGroupLambda(
    private val repository: ChatRepository,
) : suspend (String) -> String {
    /**
     * The string is passed on unchanged. Any exception from the repository reaches the caller
     * uncaught.
     */
    override suspend fun invoke(normalizedInput: String): String = repository.joinPublicGroup(normalizedInput)
}
