/*
 * Builds the lazy-list item content for a row of file-type filter pills, one per index. Each type
 * gets a label from a string resource, and its pill shows as selected when it equals the state's
 * current type. The click lambda is remembered per handler and type, so it is rebuilt only when
 * either of them changes.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.core.common.model.AccountFilesState
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill

// Filter pill shown for each file type in the account files list.
fun accountFilesTypeItemContent(
    items: List<AccountFileType>,
    state: AccountFilesState,
    onType: (AccountFileType) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val type = items[index]
    val label = stringResource(
        when (type) {
            // Because this when is used as a value and has no else branch, these five branches
            // must cover every file type.
            AccountFileType.All -> R.string.management_all
            AccountFileType.Image -> R.string.management_photos
            AccountFileType.Video -> R.string.management_video
            AccountFileType.Audio -> R.string.management_audio
            AccountFileType.File -> R.string.management_documents
        }
    )
    val onClick = remember(onType, type) { { onType(type) } }
    ElsalorFilterPill(label, state.type == type, onClick)
}
