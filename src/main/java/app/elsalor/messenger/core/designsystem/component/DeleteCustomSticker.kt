/*
 * Deletes a custom sticker through a caller-supplied suspend callback while deletingId marks it as
 * in progress, then removes it from the local pack and notifies listeners; any failure shows a
 * snackbar instead.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerPack

private suspend fun deleteCustomSticker(
    sticker: Sticker,
    deletingId: MutableState<String?>,
    onDeleteSticker: suspend (String) -> Unit,
    onPacksChanged: () -> Unit,
    customPack: MutableState<StickerPack?>,
    snackbarHostState: SnackbarHostState,
) {
    deletingId.value = sticker.id
    runCatching {
        onDeleteSticker(sticker.id)
        // Runs only if the delete call returned without throwing; a null pack stays null.
        customPack.value = customPack.value?.let { pack ->
            pack.copy(stickers = pack.stickers.filterNot { it.id == sticker.id })
        }
        onPacksChanged()
    }.onFailure { error ->
        snackbarHostState.showSnackbar(
            error.message?.takeIf { it.isNotBlank() } ?: "Не удалось удалить стикер",
        )
    }
    deletingId.value = null
}
