package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField

private fun newChatQuery(queryState: MutableState<String>): String = queryState.value

private fun invokeUnless(busy: Boolean, action: () -> Unit) {
    if (!busy) action()
}

// Submit button of the new-chat dialog. It is enabled when the query is non-empty
// and no request is running.
@Composable
private fun NewChatSubmitButton(
    query: String,
    busy: Boolean,
    onSubmit: (String) -> Unit,
) {
    ElsalorButton(
        text = stringResource(R.string.chatlist_new_chat_dialog_start),
        variant = ElsalorButtonVariant.Primary,
        size = ElsalorButtonSize.Small,
        enabled = query.isNotEmpty() && !busy,
        loading = busy,
        onClick = { if (query.isNotEmpty()) onSubmit(query) },
    )
}

// Cancel button of the new-chat dialog; disabled while a request is running.
@Composable
private fun NewChatCancelButton(
    busy: Boolean,
    onCancel: () -> Unit,
) {
    ElsalorButton(
        text = stringResource(R.string.chatlist_new_chat_dialog_cancel),
        variant = ElsalorButtonVariant.Text,
        size = ElsalorButtonSize.Small,
        enabled = !busy,
        onClick = onCancel,
    )
}

// Field block of the new-chat dialog: the query field and an optional error message.
@Suppress("LongParameterList")
@Composable
private fun NewChatFields(
    busy: Boolean,
    query: String,
    onSubmit: (String) -> Unit,
    error: String?,
    queryState: MutableState<String>,
) {
    // Created once per composition and reused on recomposition; it keeps writing into the
    // queryState it saw first.
    val onQueryChanged = remember { { s: String -> setNewChatQuery(queryState, s) } }
    val labelFn: @Composable () -> Unit = { Text(stringResource(R.string.chatlist_new_chat_dialog_input_label)) }
    val placeholderFn: @Composable () -> Unit =
        {
            Text(stringResource(R.string.chatlist_new_chat_dialog_input_placeholder))
        }
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    // Keyboard Done applies the same rule as the submit button, so an empty query or a running
    // request makes it do nothing.
    val keyboardActions =
        KeyboardActions(
            onDone = { if (query.isNotEmpty() && !busy) onSubmit(query) },
        )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ElsalorOutlinedTextField(
            value = newChatQuery(queryState),
            onValueChange = onQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = labelFn,
            placeholder = placeholderFn,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
        )
        // Error message, shown below the field when present.
        error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
