package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Single text input of the app. The Search style shows a search icon, a pill shape and a clear
 * button while there is text; the Default style shows the label above the text.
 */
@Composable
fun ElsalorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    label: String? = null,
    style: ElsalorTextFieldStyle = ElsalorTextFieldStyle.Default,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val isSearch = style == ElsalorTextFieldStyle.Search
    val trailing: (@Composable () -> Unit)? = trailingIcon ?: trailingContent ?: if (isSearch && value.isNotEmpty()) {
        { IconButton(onClick = { onValueChange("") }, content = ComposableSingletonsTextField.clearIcon) }
    } else {
        null
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        maxLines = maxLines,
        label = if (!isSearch) label?.let { { Text(it) } } else null,
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = if (isSearch) {
            { Icon(Icons.Default.Search, contentDescription = null) }
        } else {
            null
        },
        trailingIcon = trailing,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(if (isSearch) ElsalorRadius.pill else ElsalorRadius.md),
        colors = if (isSearch) {
            OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = Color.Transparent,
                focusedBorderColor = Color.Transparent,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        } else {
            OutlinedTextFieldDefaults.colors()
        },
    )
}
