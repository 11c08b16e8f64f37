/*
 * Suspending callable that passes a query to the repository's searchPublicGroups and returns that
 * list unchanged, with no filtering here.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.repository.ChatRepository

class PublicChatSearch(
    private val shellChatRepository: ChatRepository,
) {
    suspend operator fun invoke(query: String): List<PublicChatSearchResult> =
        shellChatRepository.searchPublicGroups(query)
}
