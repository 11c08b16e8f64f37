/*
 * Renders one lazy-list item for a chat folder as an animated pill, selected when selectedFolderId
 * equals the folder's id; clicking passes that id to onFolderSelect.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.common.model.ChatFolder

class ChatListFolderItemContent(
    private val items: List<ChatFolder>,
    private val selectedFolderId: String?,
    private val onFolderSelect: (String?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // A non-null emoji is prefixed with a space, so emoji "X" and name "Work" give "X Work"; a
        // null emoji shows only the name.
        ElsalorFilterPill(
            label = folder.emoji?.let { "$it ${folder.name}" } ?: folder.name,
            selected = selectedFolderId == folder.id,
            onClick = { onFolderSelect(folder.id) },
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
