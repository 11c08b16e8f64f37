/*
 * Wraps Material's OutlinedTextField in the design system's rounded shape, in two forms.
 * ElsalorTextField takes plain strings, always fills the width, and can switch to a search style
 * with a leading icon and a clear button. ElsalorOutlinedTextField passes composable slots, error
 * state and line limits straight through and leaves sizing to the caller. Both keep no text state
 * of their own: the shown value comes from the caller and changes only through onValueChange.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius

/**
 * Design-system text field. The Search style adds a search icon and, while there is text, the clear
 * button that empties it.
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
) {
    // Only the Search style gets the leading icon and the built-in clear button. The default style
    // gets neither.
    val isSearch = style == ElsalorTextFieldStyle.Search
    // A caller's trailingIcon always replaces the clear button. The clear button appears only
    // while the value is non-empty and empties the field by calling onValueChange with an empty
    // string, so it works only if the caller feeds that value back in. maxLines defaults to 1 when
    // singleLine is set and is otherwise unlimited.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = singleLine,
        maxLines = maxLines,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = if (isSearch) ({ Icon(Icons.Default.Search, contentDescription = null) }) else null,
        trailingIcon = trailingIcon ?: if (isSearch && value.isNotEmpty()) {
            { IconButton(onClick = { onValueChange("") }, content = ComposableSingletonsTextField.clearIcon) }
        } else null,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(ElsalorRadius.md),
    )
}

/** Thin wrapper over Material's outlined field with the design system's shape; slots, not strings. */
@Composable
fun ElsalorOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Unlike ElsalorTextField, this applies no fillMaxWidth, so the width comes from the modifier
    // passed in. label, placeholder and supportingText are composable slots rather than strings.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        supportingText = supportingText,
        isError = isError,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(ElsalorRadius.md),
    )
}
