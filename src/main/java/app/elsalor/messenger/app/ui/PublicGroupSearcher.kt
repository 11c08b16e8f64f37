/*
 * Builds a suspending search callback that sends the query text to the repository and returns its
 * public group results unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.repository.ChatRepository

internal fun PublicGroupSearcher(
    repository: ChatRepository,
): suspend (String) -> List<PublicChatSearchResult> = { query ->
    repository.searchPublicGroups(query)
}
