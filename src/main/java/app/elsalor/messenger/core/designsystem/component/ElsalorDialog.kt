package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius

/** Alert dialog in the app's shape: a title, a text slot and two buttons. */
@Composable
fun ElsalorDialog(
    title: String,
    text: @Composable () -> Unit,
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = { Text(title) },
        text = text,
        shape = RoundedCornerShape(ElsalorRadius.xl),
        modifier = modifier,
    )
}
