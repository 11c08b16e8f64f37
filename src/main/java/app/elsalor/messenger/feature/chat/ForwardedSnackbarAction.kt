package app.elsalor.messenger.feature.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

private class ForwardedSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val chatName: String,
    private val onNavigateToChat: ((chatId: String, title: String) -> Unit)?,
    private val chatId: String,
) {
    suspend fun execute() {
        // The action button appears only when a navigation callback exists.
        val result =
            snackbarHostState.showSnackbar(
                message = "\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e \u0432 $chatName",
                actionLabel = if (onNavigateToChat != null) "\u041e\u0442\u043a\u0440\u044b\u0442\u044c" else null,
            )
        // Dismissal or timeout does nothing; only tapping the action navigates to the chat.
        if (result == SnackbarResult.ActionPerformed) {
            onNavigateToChat?.invoke(chatId, chatName)
        }
    }
}
