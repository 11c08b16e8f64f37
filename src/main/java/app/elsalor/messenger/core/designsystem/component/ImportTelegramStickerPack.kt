/*
 * Imports a sticker pack from the trimmed Telegram input via a suspend callback, holding a loading
 * flag meanwhile; on success it refreshes packs, closes and clears the input and announces the
 * pack name, otherwise it shows the error message or a fallback.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.StickerPack

private suspend fun importTelegramStickerPack(
    isTelegramLoading: MutableState<Boolean>,
    onImportFromTelegram: suspend (String) -> StickerPack,
    trimmed: String,
    onPacksChanged: () -> Unit,
    snackbarHostState: SnackbarHostState,
    showTelegramInput: MutableState<Boolean>,
    telegramUrl: MutableState<String>,
) {
    isTelegramLoading.value = true
    runCatching {
        val pack = onImportFromTelegram(trimmed)
        onPacksChanged()
        showTelegramInput.value = false
        telegramUrl.value = ""
        snackbarHostState.showSnackbar("Набор \"${pack.name}\" импортирован")
    }.onFailure { error ->
        snackbarHostState.showSnackbar(
            error.message?.takeIf { it.isNotBlank() } ?: "Не удалось импортировать набор",
        )
    }
    // showSnackbar suspends until the snackbar is dismissed, so the flag clears only afterwards.
    isTelegramLoading.value = false
}
