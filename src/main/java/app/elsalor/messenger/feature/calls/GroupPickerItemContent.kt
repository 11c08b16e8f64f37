/*
 * Renders one row of the group picker: the index selects a group, and its audio and video buttons
 * call onSelect with that group's id and the matching call type.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupPickerItemContent(
    private val items: List<GroupChatInfo>,
    private val onSelect: (String, CallLogType) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        GroupPickerItem(
            group = item,
            onAudioCall = { onSelect(item.id, CallLogType.Audio) },
            onVideoCall = { onSelect(item.id, CallLogType.Video) },
        )
    }
}
