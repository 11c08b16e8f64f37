/*
 * Renders one folder pill in a lazy row. It builds the label from the folder's optional emoji and
 * its name, and marks the pill selected when the folder's id equals the selected folder id. The
 * click object is remembered per folder and callback, and the pill animates through the given lazy
 * item scope.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill

@Suppress("KotlinConstantConditions")
class FolderPillItemContent(
    private val items: List<ChatFolder>,
    private val selectedFolderId: String?,
    private val onFolderSelect: (String?) -> Unit
) {
    @Composable
    operator fun invoke(scaffold: LazyItemScope, index: Int) {
        val folder = items[index]
        // An emoji "E" with name "Work" gives "E Work"; a null emoji leaves just "Work", with no
        // leading space.
        val label = folder.emoji?.let { "$it ${folder.name}" } ?: folder.name
        val selected = selectedFolderId == folder.id
        // Rebuilt only when the callback or the folder changes, so recomposition reuses the same
        // click object.
        val onClick = remember(onFolderSelect, folder) {
            SelectFolderAction(onFolderSelect, folder)
        }
        ElsalorFilterPill(
            label = label,
            selected = selected,
            onClick = onClick,
            modifier = with(scaffold) { Modifier.animateItem() }
        )
    }
}
