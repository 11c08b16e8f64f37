/*
 * Opens a public search result without joining it, using the callback that matches the result's
 * kind.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

internal class OpenPublicChatAction(
    private val result: PublicChatSearchResult,
    private val onJoinedPublicGroup: ((String, String) -> Unit)?,
    private val onOpenChannelPreview: ((String, String) -> Unit)?
) : () -> Unit {
    override fun invoke() {
            when {
                // Membership is checked first, so a channel the user belongs to opens as a joined
                // chat. A group the user has not joined does nothing.
                result.isMember -> onJoinedPublicGroup?.invoke(result.id, result.name)
                result.isChannel -> onOpenChannelPreview?.invoke(result.id, result.name)
                else -> Unit
            }
        
    }
}
