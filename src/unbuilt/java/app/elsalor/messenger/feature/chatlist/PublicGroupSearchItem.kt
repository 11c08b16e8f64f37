/*
 * Renders one public group search result as the content lambda a lazy list calls for each
 * position. Each call looks up the result at that index and checks a shared MutableState to see
 * whether that group is being joined. It then builds two remembered click handlers and passes
 * them, with the result, to PublicGroupSearchRow.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import kotlinx.coroutines.CoroutineScope

class PublicGroupSearchItem(
    private val items: List<PublicChatSearchResult>,
    private val onJoinedPublicGroup: (String, String) -> Unit,
    private val onOpenChannelPreview: (PublicChatSearchResult, () -> Unit) -> Unit,
    private val onJoinPublicGroup: suspend (String) -> Result<Unit>,
    private val coroutineScope: CoroutineScope,
    private val joiningPublicGroupIdDelegate: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to match this list's size
        // or the lookup throws.
        val item: PublicChatSearchResult = items[index]
        // Reading the state during composition makes the row recompose when the shared id changes;
        // only the row whose item id equals it shows as joining.
        val isJoining: Boolean = joiningPublicGroupIdDelegate.value == item.id
        val onClick: () -> Unit = remember(item, onJoinedPublicGroup, onOpenChannelPreview) {
            PublicGroupJoinClickAction(
                item,
                onJoinedPublicGroup,
                onOpenChannelPreview,
            )
        }
        // Only this handler receives the suspend join call, the coroutine scope and the shared
        // joining-id state.
        val onPreviewClick: () -> Unit = remember(
            item,
            onOpenChannelPreview,
            onJoinPublicGroup,
            coroutineScope,
            onJoinedPublicGroup,
        ) {
            ChannelPreviewClickAction(
                item,
                onOpenChannelPreview,
                onJoinPublicGroup,
                coroutineScope,
                onJoinedPublicGroup,
                joiningPublicGroupIdDelegate,
            )
        }
        PublicGroupSearchRow(
            item,
            isJoining,
            onClick,
            onPreviewClick,
        )
    }
}
