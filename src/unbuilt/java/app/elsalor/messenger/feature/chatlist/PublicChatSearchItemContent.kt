/*
 * Renders one public chat search row at an index. It derives the row's joining flag from shared
 * state and remembers two click objects, one for opening the result and one for joining it. The
 * three MutableState holders and the coroutine scope are handed to the join click object, not used
 * here beyond the joining check.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import kotlinx.coroutines.CoroutineScope

@Suppress("KotlinConstantConditions")
class PublicChatSearchItemContent(
    private val items: List<PublicChatSearchResult>,
    private val onJoinedPublicGroup: (Long, PublicChatSearchResult.Type) -> Unit,
    private val onOpenChannelPreview: (Long, PublicChatSearchResult.Type) -> Unit,
    private val onJoinPublicGroup: suspend (Long) -> Long?,
    private val retryOpenDelegate: MutableState<*>,
    private val coroutineScope: CoroutineScope,
    private val joiningPublicGroupIdDelegate: MutableState<*>,
    private val startingDirectUsernameDelegate: MutableState<*>
) {
    @Composable
    operator fun invoke(scaffold: LazyItemScope, index: Int) {
        val item = items[index]
        // True only while the shared joining id equals this result's id; any other value, null
        // included, leaves the row not joining.
        val isJoining = joiningPublicGroupIdDelegate.value == item.id
        // Rebuilt only when the item or one of the two callbacks changes.
        val onClick = remember(item, onJoinedPublicGroup, onOpenChannelPreview) {
            OpenPublicChatClick(item, onJoinedPublicGroup, onOpenChannelPreview)
        }
        // The joining / starting-username states are captured but deliberately not remember keys
        val onJoin = remember(item, onOpenChannelPreview, onJoinPublicGroup, retryOpenDelegate, coroutineScope, onJoinedPublicGroup) {
            JoinPublicGroupClick(item, onOpenChannelPreview, onJoinPublicGroup, onJoinedPublicGroup, coroutineScope, retryOpenDelegate, joiningPublicGroupIdDelegate, startingDirectUsernameDelegate)
        }
        PublicGroupSearchRow(
            item = item,
            isJoining = isJoining,
            onClick = onClick,
            onJoin = onJoin
        )
    }
}
