/*
 * Supplies the text field's clear icon and the delete icons for cancelling a voice or round video
 * recording. Each one is a lambda created once with the object and shared across recompositions.
 * The two cancel icons use the error color at 20 dp, while the clear icon keeps Icon's default
 * size and tint.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton lambda holder для TextField.kt — иконка очистки и иконки отмены записи.
 */
internal object ComposableSingletonsTextField {

    /**
     * No tint is given, so the color comes from the surrounding LocalContentColor.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Очистить",
        )
    }

    /**
     * The error tint and the 20 dp size, below Icon's default 24 dp, set it apart from the clear
     * icon.
     */
    val cancelVoiceRecordingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Отменить запись",
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Identical to cancelVoiceRecordingIcon; keep the two in step.
     */
    val cancelRoundVideoRecordingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Отменить запись",
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(20.dp),
        )
    }
}
