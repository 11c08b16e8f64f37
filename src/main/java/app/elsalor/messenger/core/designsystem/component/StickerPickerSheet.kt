/*
 * Shows a modal bottom sheet where the user picks a sticker from packs that the caller loads
 * through suspend callbacks. The outer composable owns all state (packs, user sticker state,
 * loading and error flags, selected tab, search text) and passes it down to the content, which
 * builds either tabbed rows or a flat search result. Tabs are one list mixing the Recent and
 * Favorites markers with the packs, and the selected index points into that mixed list. A tap
 * reports the sticker and then hides the sheet, and a long press toggles a favorite, with the
 * local state updated right away.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Caps the Recent row, counted after ids that match no loaded sticker are dropped.
 */
private const val MAX_RECENT = 20

/**
 * Bottom sheet for picking a sticker from the loaded sticker packs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElsalorStickerPickerSheet(
    onGetStickerPacks: suspend () -> List<StickerPack>,
    onGetUserStickerState: suspend () -> UserStickerState,
    onStickerSelected: (Sticker) -> Unit,
    onToggleFavorite: (suspend (String) -> Unit)? = null,
    onManageStickers: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    packsRevision: Int = 0,
) {
    // The sheet opens straight to full height and has no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // These values are kept with remember, not rememberSaveable, so they live through
    // recomposition but are lost when the activity is recreated.
    var stickerPacks by remember { mutableStateOf<List<StickerPack>>(emptyList()) }
    var userState by remember { mutableStateOf<UserStickerState?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Index into the combined tab list, so index 0 is Recent whenever that tab exists, not the
    // first pack.
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    var searchQuery by remember { mutableStateOf("") }

    // Loads again, in the open sheet, whenever the caller reports changed packs.
    LaunchedEffect(packsRevision) {
        // Packs are loaded first, so a failure there ends in the error message, while a failed
        // user-state call only means no recents or favorites.
        try {
            val packs = onGetStickerPacks()
            // When the user state cannot be loaded, an empty state (no recents, no favorites,
            // empty map) is used so the packs still show.
            val loadedState = runCatching { onGetUserStickerState() }.getOrNull()
                ?: UserStickerState(
                    emptyList(),
                    emptyList(),
                    emptyMap(),
                )
            stickerPacks = packs
            userState = loadedState
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so the effect stops when packsRevision changes or the sheet
            // leaves composition, instead of showing as a load error.
            if (e is CancellationException) throw e
            // A null or blank exception message falls back to a fixed message, so the error branch
            // never shows empty text.
            error = e.message?.ifBlank { "Не удалось загрузить стикеры" } ?: "Не удалось загрузить стикеры"
        } finally {
            // This runs after success, failure and cancellation alike; it is never set back to
            // true, so later reloads keep the old content on screen.
            isLoading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = ElsalorRadius.xl, topEnd = ElsalorRadius.xl),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The body takes 55% of the height offered by the sheet, so the grid scrolls inside a
        // fixed area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.55f)
        ) {
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                }
            } else if (error != null) {
                StickerEmptyState(
                    text = error.orEmpty(),
                )
            } else {
                // Remembered on its inputs so the grid is not handed a new lambda on every
                // recomposition.
                val onSticker: (Sticker) -> Unit = remember(onStickerSelected, scope, sheetState, onDismiss) {
                    { sticker: Sticker ->
                        onStickerSelected(sticker)
                        // onDismiss runs only once the hide animation's job completes, also when
                        // that job is cancelled, so the caller closes the sheet after it has slid
                        // away.
                        scope.launch { sheetState.hide() }
                            .invokeOnCompletion { onDismiss() }
                    }
                }
                // Null when the caller gives no favorite handler, so the grid passes nothing to
                // invoke on long press.
                val toggleFavorite: ((String) -> Unit)? = remember(scope, onToggleFavorite) {
                    if (onToggleFavorite == null) {
                        null
                    } else {
                        { stickerId: String ->
                            scope.launch { onToggleFavorite(stickerId) }
                            // The local favorites change at once, without waiting for the launched
                            // call to finish. Example: favorites [a, b] and stickerId b gives [a],
                            // and c gives [a, b, c].
                            userState?.let { state ->
                                userState = state.copy(
                                    favoriteStickerIds = if (state.favoriteStickerIds.contains(stickerId)) {
                                        state.favoriteStickerIds - stickerId
                                    } else {
                                        state.favoriteStickerIds + stickerId
                                    },
                                )
                            }
                        }
                    }
                }
                // Picking a tab also clears the search text, so the new tab shows its own
                // stickers.
                val onTabSelected = remember { { index: Int ->
                    selectedTabIndex = index
                    searchQuery = ""
                } }
                val onQueryChange = remember { { query: String -> searchQuery = query } }

                // Content receives plain values and callbacks; all state changes go back through
                // these lambdas into the variables above.
                StickerSheetContent(
                    packs = stickerPacks,
                    state = userState,
                    selectedTabIndex = selectedTabIndex,
                    onTabSelected = onTabSelected,
                    searchQuery = searchQuery,
                    onQueryChange = onQueryChange,
                    onStickerSelected = onSticker,
                    onToggleFavorite = toggleFavorite,
                    onManageStickers = onManageStickers,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.StickerSheetContent(
    packs: List<StickerPack>,
    state: UserStickerState?,
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit,
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    onStickerSelected: (Sticker) -> Unit,
    onToggleFavorite: ((String) -> Unit)?,
    onManageStickers: (() -> Unit)?,
) {
    // Lookup from sticker id to sticker across all packs; if two packs share an id, associateBy
    // keeps the later one.
    val stickerIndex = remember(packs) {
        packs.flatMap { it.stickers }.associateBy { it.id }
    }
    // A null user state counts as no recents and no favorites.
    val recentIds = state?.recentStickerIds.orEmpty()
    val favoriteIds = state?.favoriteStickerIds.orEmpty()
    // Keeps the order of the recent ids and drops ids with no loaded sticker before taking the
    // cap. Example: 25 ids with 3 unknown leave 22 stickers, of which 20 are shown.
    val recentRow = remember(recentIds, stickerIndex) {
        recentIds
            .mapNotNull { stickerId -> stickerIndex[stickerId] }
            .take(MAX_RECENT)
    }
    val favoriteRow = remember(favoriteIds, stickerIndex) {
        favoriteIds
            .mapNotNull { stickerId -> stickerIndex[stickerId] }
    }
    // Recent and Favorites come first, and only when they have stickers, so the index of each pack
    // shifts. Example: with recents and no favorites, the first pack is tab 1.
    val tabs = remember(recentRow, favoriteRow, packs) {
        buildList<Any> {
            if (recentRow.isNotEmpty()) add(SpecialTab.Recent)
            if (favoriteRow.isNotEmpty()) add(SpecialTab.Favorites)
            addAll(packs)
        }
    }

    // Search bar
    ElsalorTextField(
        value = searchQuery,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ElsalorSpacing.sm, vertical = ElsalorSpacing.xs),
        placeholder = "Поиск стикеров",
        style = ElsalorTextFieldStyle.Search
    )

    // Blank search text shows the tab layout; any other text skips the tabs and shows matches from
    // all packs.
    if (searchQuery.isBlank()) {
        if (tabs.isEmpty()) {
            StickerEmptyState(text = "Нет стикеров")
            // Returning here leaves only the search field and the empty message in the column.
            return
        }

        // Clamps a stale index when tabs disappear, for example after the last favorite is
        // removed. Example: index 3 with two tabs draws tab 1. The stored index is left as it is.
        val safeIndex = selectedTabIndex.coerceIn(0, tabs.lastIndex)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScrollableTabRow(
                selectedTabIndex = safeIndex,
                modifier = Modifier.weight(1f),
                edgePadding = ElsalorSpacing.xs,
            ) {
                tabs.forEachIndexed { index, tab ->
                    Tab(
                        selected = index == safeIndex,
                        onClick = { onTabSelected(index) },
                        modifier = Modifier.height(64.dp),
                    ) {
                        // Tabs are typed Any, so this when picks the label by marker object or
                        // pack type.
                        when (tab) {
                            SpecialTab.Recent -> {
                                Text(
                                    text = "Недавние",
                                    modifier = Modifier.padding(horizontal = ElsalorSpacing.sm),
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            SpecialTab.Favorites -> {
                                Row(
                                    modifier = Modifier.padding(horizontal = ElsalorSpacing.sm),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Favorite,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = if (index == safeIndex) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                    )
                                    Text(
                                        text = "Избранное",
                                        style = MaterialTheme.typography.labelMedium,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                            is StickerPack -> {
                                StickerPackTabContent(
                                    pack = tab,
                                )
                            }
                        }
                    }
                }
            }

            // The extra button beside the tabs appears only when the caller passes a manage
            // handler.
            if (onManageStickers != null) {
                IconButton(onClick = onManageStickers, content = ComposableSingletonsStickerPickerSheet.addStickersIcon)
            }
        }

        // safeIndex is always in range here, so the else branch below only keeps the when
        // exhaustive over Any.
        val currentTab = tabs.getOrNull(safeIndex)
        val currentRow = when (currentTab) {
            SpecialTab.Recent -> recentRow
            SpecialTab.Favorites -> favoriteRow
            is StickerPack -> currentTab.stickers
            else -> emptyList()
        }

        // Reached when a pack has no stickers, since Recent and Favorites are added only when not
        // empty.
        if (currentRow.isEmpty()) {
            StickerEmptyState(text = "В этом наборе нет стикеров")
            return
        }

        StickerGrid(
            stickers = currentRow,
            favoriteIds = favoriteIds,
            onStickerSelected = onStickerSelected,
            onToggleFavorite = onToggleFavorite,
        )
        return
    }

    // The query is trimmed and lowercased with the root locale so the result does not depend on
    // the device language; the matching itself also ignores case.
    val query = searchQuery.trim().lowercase(Locale.ROOT)
    // A sticker matches when its emoji or its pack's name contains the query, so "cat" returns
    // every sticker of a pack named "Cats". distinctBy keeps the first copy of an id that appears
    // in several packs.
    val filtered = remember(query, packs) {
        packs.flatMap { pack ->
            pack.stickers.map { sticker ->
                sticker to pack.name
            }
        }.filter { (sticker, packName) ->
            sticker.emoji.contains(query, ignoreCase = true) ||
                packName.contains(query, ignoreCase = true)
        }.map { it.first }.distinctBy { it.id }
    }

    if (filtered.isEmpty()) {
        StickerEmptyState(text = "Ничего не найдено")
        return
    }

    StickerGrid(
        stickers = filtered,
        favoriteIds = favoriteIds,
        onStickerSelected = onStickerSelected,
        onToggleFavorite = onToggleFavorite,
    )
}

/**
 * Adaptive columns of at least 80 dp, so the column count follows the sheet width. Items are keyed
 * by id, and lazy grids need keys that are unique within the list.
 */
@Composable
private fun ColumnScope.StickerGrid(
    stickers: List<Sticker>,
    favoriteIds: List<String>,
    onStickerSelected: (Sticker) -> Unit,
    onToggleFavorite: ((String) -> Unit)?,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 80.dp),
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(ElsalorSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
    ) {
        items(
            stickers,
            key = { it.id },
        ) { sticker ->
            StickerGridCell(
                sticker = sticker,
                isFavorite = sticker.id in favoriteIds,
                onClick = { onStickerSelected(sticker) },
                onLongClick = { onToggleFavorite?.invoke(sticker.id) },
            )
        }
    }
}

/**
 * weight(1f) makes the message fill the column height left under the search field and tabs.
 */
@Composable
private fun ColumnScope.StickerEmptyState(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(ElsalorSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Picks the tab icon in this order: the pack thumbnail URL, the first sticker's thumbnail URL, the
 * first sticker's URL, its emoji, then the first letter of the name.
 */
@Composable
private fun StickerPackTabContent(pack: StickerPack) {
    val firstSticker = pack.stickers.firstOrNull()
    // An empty pack with a blank thumbnail gives an empty URL, which sends the icon to the emoji
    // or letter branches.
    val thumbUrl = pack.thumbnailUrl.ifBlank {
        firstSticker?.thumbnailUrl ?: firstSticker?.url.orEmpty()
    }
    // Animation is detected from the extension alone. Example: "pack.TGS" counts as animated,
    // while a URL with a query string after ".json" does not.
    val isAnimated = thumbUrl.endsWith(".json", ignoreCase = true) ||
        thumbUrl.endsWith(".tgs", ignoreCase = true)
    val emoji = firstSticker?.emoji?.takeIf { it.isNotBlank() }

    Column(
        modifier = Modifier.padding(horizontal = ElsalorSpacing.xs, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbUrl.isNotBlank() && isAnimated) {
                val composition = rememberStickerLottieComposition(thumbUrl)
                val lottieState = animateLottieCompositionAsState(
                    composition = composition,
                    iterations = LottieConstants.IterateForever,
                )
                LottieAnimation(
                    composition = composition,
                    progress = { lottieState.value },
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (thumbUrl.isNotBlank()) {
                val context = LocalContext.current
                val imageLoader = rememberElsalorImageLoader()
                // The image is requested at 96 px for a 24 dp box, which keeps the decoded bitmap
                // small.
                val imagePainter = rememberAsyncImagePainter(
                    model = ImageRequest.Builder(context)
                        .data(thumbUrl)
                        .size(96)
                        .crossfade(120)
                        .build(),
                    imageLoader = imageLoader,
                )
                Image(
                    painter = imagePainter,
                    contentDescription = pack.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else if (emoji != null) {
                Text(
                    text = emoji,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // A blank pack name shows "?" instead of an empty letter.
                Text(
                    text = pack.name.take(1).ifBlank { "?" },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // The pack name is capped at 80 dp wide and cut with an ellipsis, and a blank name gets a
        // fixed label.
        Text(
            text = pack.name.ifBlank { "Без названия" },
            modifier = Modifier.widthIn(max = 80.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Marker objects placed in the same tab list as the packs, set apart with equality or type checks.
 */
private sealed interface SpecialTab {
    data object Recent : SpecialTab
    data object Favorites : SpecialTab
}

/**
 * Square cell that stacks a faint emoji, the sticker image or animation, and a heart badge for
 * favorites. It is internal, so it can be used elsewhere in the module.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StickerGridCell(
    sticker: Sticker,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(ElsalorRadius.sm))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The emoji is drawn before the image, so it shows faintly while the image loads or where
        // the image is transparent.
        val emoji = sticker.emoji
        if (emoji.isNotBlank()) {
            Text(
                text = emoji,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        // Uses the sticker's own isAnimated flag, unlike the tab icon, which checks the URL
        // extension.
        if (sticker.isAnimated) {
            val composition = rememberStickerLottieComposition(sticker.url)
            val progress = animateLottieCompositionAsState(
                composition = composition,
                iterations = LottieConstants.IterateForever,
            )
            LottieAnimation(
                composition = composition,
                progress = { progress.value },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            val context = LocalContext.current
            val imageLoader = rememberElsalorImageLoader()
            // The image is decoded at SIZE_STICKER_CELL_PX, not at the cell's measured size.
            val imagePainter = rememberAsyncImagePainter(
                model = ImageRequest.Builder(context)
                    .data(sticker.url)
                    .size(SIZE_STICKER_CELL_PX)
                    .crossfade(120)
                    .build(),
                imageLoader = imageLoader,
            )
            Image(
                painter = imagePainter,
                contentDescription = sticker.emoji.ifBlank { "Стикер" },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // Aligned to the top-end corner, so the heart sits over the sticker without moving it.
        if (isFavorite) {
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(12.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Pixel size passed to the image request for each grid cell.
 */
private const val SIZE_STICKER_CELL_PX = 320
