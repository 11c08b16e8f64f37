package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

/**
 * Удаляет чат через [onDeleteGroup] и затем вызывает [onGroupDeleted].
 * При ошибке записывает сообщение в [saveError] и сбрасывает [isDeleting].
 */
internal suspend fun deleteGroup(
    onDeleteGroup: suspend () -> Unit,
    onGroupDeleted: () -> Unit,
    saveError: MutableState<String?>,
    isDeleting: MutableState<Boolean>,
) {
    try {
        onDeleteGroup()
        // Runs only if onDeleteGroup returned normally; an exception from either call lands in the
        // catch below.
        onGroupDeleted()
    } catch (e: Exception) {
        saveError.value = e.message ?: "Не удалось удалить чат"
        // Reset only on failure, so a successful deletion leaves isDeleting true.
        isDeleting.value = false
    }
}
