package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.elsalor.messenger.core.common.model.AccountFile

// Card shown for each file in the account files list.
fun accountFilesItemContent(
    items: List<AccountFile>,
    onPreview: ((AccountFile) -> Unit)?,
    onOpen: (AccountFile) -> Unit,
    chatNames: Map<String, String>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val file = items[index]
    // Preview is only offered when the file has media and a preview handler exists.
    val previewAvailable = file.mediaUrl != null && onPreview != null
    SettingsTileCard {
        // When previewAvailable is true, onPreview is non-null. onPreview is still passed
        // unchanged, so it may be null when the flag is false.
        AccountFileTileContent(
            canPreview = previewAvailable,
            onPreview = { onPreview?.invoke(it) },
            file = file,
            onOpen = onOpen,
            chatNames = chatNames,
        )
    }
}
