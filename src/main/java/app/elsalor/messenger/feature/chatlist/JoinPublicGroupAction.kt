/*
 * Handles a tap on a public search result. Channels open a preview. Groups are joined in a
 * coroutine whose progress is shown through joiningPublicGroupId.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinPublicGroupAction(
    private val result: PublicChatSearchResult,
    private val onOpenChannelPreview: ((String, String) -> Unit)?,
    private val onJoinPublicGroup: (suspend (String) -> String)?,
    private val scope: CoroutineScope,
    private val onJoinedPublicGroup: ((String, String) -> Unit)?,
    private val joiningPublicGroupId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
            when {
                result.isChannel -> onOpenChannelPreview?.invoke(result.id, result.name)
                else -> {
                    // With no join callback, a tap on a group does nothing.
                    val join = onJoinPublicGroup ?: return
                    scope.launch {
                        // Set inside the coroutine, so the id marks the result as joining only
                        // while the join runs.
                        joiningPublicGroupId.value = result.id
                        try {
                            val joinedChatId = join(result.id)
                            onJoinedPublicGroup?.invoke(joinedChatId, result.name)
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the scope still stops the coroutine
                            // instead of being treated as a failed join.
                            throw e
                        } catch (e: Exception) {
                            // Join failed; the result can be tapped again.
                        } finally {
                            // Cleared after success, failure or cancellation, so the result does
                            // not stay marked as joining.
                            joiningPublicGroupId.value = null
                        }
                    }
                }
            }
    }
}
