/*
 * Renders snackbars for update messages, using the error-container colours only when the
 * snackbar's visuals are UpdateSnackbarVisuals with the Error tone.
 */
package app.elsalor.messenger.app.update

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

/** Snackbar of the update messages, coloured by the [UpdateSnackbarTone] of its visuals. */
@Composable
fun UpdateSnackbar(data: SnackbarData) {
    // Visuals of any other type, or a Success tone, fall back to the standard inverse-surface
    // snackbar colours.
    val isError = (data.visuals as? UpdateSnackbarVisuals)?.tone == UpdateSnackbarTone.Error
    Snackbar(
        snackbarData = data,
        containerColor = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
        contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
    )
}
