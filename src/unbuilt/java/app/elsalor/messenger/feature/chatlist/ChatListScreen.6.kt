/*
 * Shows a modal dialog where the user types a username or friend link to open a new conversation.
 * The caller owns the loading and error state and passes them in; the dialog itself keeps only the
 * typed text. Every submit path (the Go and Done keyboard actions and the confirm button) sends
 * the same normalized value to onConfirm. While isLoading is true, both submitting and dismissing
 * are blocked, so a pending request cannot be sent again or abandoned from the dialog.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

@Composable
fun NewChatDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    isLoading: Boolean = false,
    error: String? = null,
) {
    // Kept with remember, so the text lasts across recompositions but starts empty again whenever
    // the dialog leaves and re-enters composition.
    val text = remember { mutableStateOf("") }
    // Input may be given with or without a leading "@"
    val trimmed = text.value.trim().removePrefix("@")
    // Example for the trimmed value: "  @alice " becomes "alice", while "@@bob" becomes "@bob"
    // because removePrefix strips only one leading "@". Back presses and outside taps are ignored
    // while loading.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("Новый диалог") },
        text = {
            Column {
                // Disabling the field while loading freezes the input. The red error outline
                // follows the error parameter, so it stays until the caller clears the error, even
                // after the text is edited.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    singleLine = true,
                    label = { Text("Username или дружеская ссылка") },
                    placeholder = { Text("@friend или ссылка из п. 9.4") },
                    supportingText = {
                        Text("Если это просто @username, peer id придёт от relay после проверки наличия.")
                    },
                    isError = error != null,
                    enabled = !isLoading,
                    keyboardActions = KeyboardActions(
                        onGo = { if (!isLoading) onConfirm(trimmed) },
                        onDone = { if (!isLoading) onConfirm(trimmed) },
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The caller's message is shown under the field with a small gap above it.
                if (error != null) {
                    Spacer(Modifier.height(ElsalorSpacing.xs))
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { if (!isLoading) onConfirm(trimmed) },
                enabled = !isLoading,
            ) {
                // The spinner replaces the label while loading. The button is disabled then as
                // well, and onClick checks isLoading again.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Открыть")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!isLoading) onDismiss() }, enabled = !isLoading) {
                // Cancel is disabled while loading, matching onDismissRequest.
                Text("Отмена")
            }
        },
    )
}
