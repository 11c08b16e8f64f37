/*
 * Opens a public search result without joining it. Members go to onJoinedPublicGroup with the
 * result's id and name, and non-member channels go to the channel preview. A result that is
 * neither a member nor a channel does nothing.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

private class PublicChatOpenAction(
    private val result: PublicChatSearchResult,
    private val onJoinedPublicGroup: ((String, String) -> Unit)?,
    private val onOpenChannelPreview: ((String, String) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        when {
            result.isMember -> onJoinedPublicGroup?.invoke(
                result.id,
                result.name
            )

            result.isChannel -> onOpenChannelPreview?.invoke(result.id, result.name)
        }
    }
}
