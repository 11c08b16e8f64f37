/*
 * Keeps fixed composable lambdas for the sticker manager sheet as object properties, built once
 * and reused by reference across recompositions. The two icons share a 28 dp size and the primary
 * tint, and the two texts are hard-coded strings rather than string resources, so they are not
 * localized.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton lambda holder для StickerManagerSheet.kt.
 */
internal object ComposableSingletonsStickerManagerSheet {

    /**
     * The null contentDescription makes screen readers skip this icon, so any meaning has to come
     * from the text around it.
     */
    val cloudUploadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CloudUpload,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Send,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Takes no parameters, so this text never changes.
     */
    val packLinkText: @Composable () -> Unit = {
        Text("t.me/addstickers/PackName")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
