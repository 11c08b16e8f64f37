/*
 * Carries an update snackbar's message, tone and duration to Compose's snackbar host, always
 * without an action label or dismiss button.
 */
package app.elsalor.messenger.app.update

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

data class UpdateSnackbarVisuals(
    override val message: String,
    val tone: UpdateSnackbarTone,
    override val duration: SnackbarDuration = SnackbarDuration.Short,
) : SnackbarVisuals {
    override val actionLabel: String? = null
    override val withDismissAction: Boolean = false
}
