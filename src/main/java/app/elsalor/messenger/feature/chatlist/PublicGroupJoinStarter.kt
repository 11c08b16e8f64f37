/*
 * Joins by the search result's id, then passes the id returned by joinPublicGroup, not the
 * result's own id, together with the result's name to onJoinedPublicGroup.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

internal class PublicGroupJoinStarter(
    private val joinPublicGroup: suspend (String) -> String,
    private val result: PublicChatSearchResult,
    private val onJoinedPublicGroup: ((String, String) -> Unit)?
) {
    suspend operator fun invoke() {
        val id = joinPublicGroup(result.id)
        onJoinedPublicGroup?.invoke(id, result.name)
    }
}
