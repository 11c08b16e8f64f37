/*
 * Renders one grid cell by looking up the sticker at the given index, then gives StickerGridCell
 * its favorite flag, a click that reports that sticker, and a long click that toggles its id.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.elsalor.messenger.core.common.model.Sticker

/** Содержимое ячейки LazyVerticalGrid: [StickerGridCell] с признаком избранного. */
@Composable
fun StickerGridItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Sticker>,
    favoriteIds: List<String>,
    onStickerSelected: (Sticker) -> Unit,
    onToggleFavorite: ((String) -> Unit)?
) {
    with(scope) {
        // An index outside items throws.
        val item = items[index]
        // A null onToggleFavorite makes onLongClick null, and the favorite check scans favoriteIds
        // one by one.
        StickerGridCell(
            sticker = item,
            isFavorite = item.id in favoriteIds,
            onClick = { onStickerSelected(item) },
            onLongClick = onToggleFavorite?.let { callback -> { callback(item.id) } }
        )
    }
}
