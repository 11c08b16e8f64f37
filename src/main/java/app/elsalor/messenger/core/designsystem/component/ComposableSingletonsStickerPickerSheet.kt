/*
 * Stores the sticker picker sheet's drag handle and add-stickers icon as shared composable
 * lambdas, built once with the object and reused by reference.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Singleton lambda holder для StickerPickerSheet.kt.
 */
internal object ComposableSingletonsStickerPickerSheet {

    val dragHandle: @Composable () -> Unit = {
        ElsalorDragHandle()
    }

    /**
     * Unlike the manager sheet's icons, this one has a content description and no explicit size,
     * so it takes Icon's default 24 dp.
     */
    val addStickersIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircleOutline,
            contentDescription = "Добавить стикеры",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
