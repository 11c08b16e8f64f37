/*
 * Opens a public search result as either a channel preview or a group join. Channels go straight
 * to onOpenChannelPreview. Any other result is joined through a PublicGroupJoinStarter handed to
 * chatListScreenOpenResult, which also gets the scope, the shared retry and in-progress states,
 * the result id, and group set to true.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

import kotlinx.coroutines.CoroutineScope

internal class PublicGroupOpenAction(
    private val result: PublicChatSearchResult,
    private val onOpenChannelPreview: ((String, String) -> Unit)?,
    private val joinPublicGroup: (suspend (String) -> String)?,
    private val onJoinedPublicGroup: ((String, String) -> Unit)?,
    private val scope: CoroutineScope,
    private val retryOpen: MutableState<(() -> Unit)?>,
    private val joiningPublicGroupId: MutableState<String?>,
    private val startingDirectUsername: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        when {
            // The channel check comes first, so a channel is never joined here, even when
            // joinPublicGroup is set.
            result.isChannel -> onOpenChannelPreview?.invoke(result.id, result.name)
            else -> {
                // Without a join callback, tapping a group does nothing.
                val join = joinPublicGroup ?: return
                chatListScreenOpenResult(
                    scope = scope,
                    retryOpen = retryOpen,
                    joiningPublicGroupId = joiningPublicGroupId,
                    startingDirectUsername = startingDirectUsername,
                    id = result.id,
                    group = true,
                    operation = PublicGroupJoinStarter(
                        joinPublicGroup = join,
                        result = result,
                        onJoinedPublicGroup = onJoinedPublicGroup,
                    )::invoke,
                )
            }
        }
    }
}
