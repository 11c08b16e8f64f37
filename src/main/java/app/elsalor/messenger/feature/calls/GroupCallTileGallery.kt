/*
 * Arranges group-call video tiles on a scrollable canvas and animates tiles as they arrive, move
 * and leave. groupCallTileLayout is a pure function that turns the tile list and the viewport size
 * into an absolute position and size for each tile key, plus a total scene height.
 * GroupCallTileGallery calls it on every layout pass, keeps departed tiles on screen for a short
 * retention window, and animates each tile's offset, size and visibility towards its computed
 * placement.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.CallMediaSource

import kotlinx.coroutines.delay

/**
 * Screen-share tiles take priority over camera tiles, and placements are keyed by tile.key, so a
 * repeated key keeps only the last placement written for it.
 */
internal fun groupCallTileLayout(
    tiles: List<GroupVideoTile>,
    width: Dp,
    height: Dp,
    fontScale: Float,
): GroupCallTileLayout {
    val gap = 8.dp
    val padding = gap * 2
    val availableWidth = (width - padding).coerceAtLeast(1.dp)
    // Clamping the font scale keeps tiles growing with larger text, but by no more than half
    // again.
    val scale = fontScale.coerceIn(1f, 1.5f)
    val camera = tiles.filter { it.source != CallMediaSource.ScreenVideo }
    val screen = tiles.filter { it.source == CallMediaSource.ScreenVideo }
    // Column count is how many 160dp (scaled) cells plus gaps fit; e.g. width 400dp gives
    // availableWidth 384, (384+8)/(160+8) ≈ 2.33, so 2 columns, clamped to 1..4.
    val maximumColumns = (((availableWidth + gap) / ((160.dp * scale) + gap)).toInt())
        .coerceIn(1, 4)
    // A lone camera tile may widen up to 360dp; otherwise with 2 columns at 384dp each tile is
    // (384-8)/2 = 188dp, capped at 320dp.
    val tileWidth = if (camera.size == 1) {
        availableWidth.coerceAtMost(360.dp)
    } else {
        ((availableWidth - gap * (maximumColumns - 1)) / maximumColumns)
            .coerceAtMost(320.dp)
    }
    // Camera height is 240dp scaled, limited to the viewport minus padding, but that limit never
    // drops below 120dp, so small viewports scroll instead of squashing tiles.
    val cameraHeight = (240.dp * scale)
        .coerceAtMost((height - padding).coerceAtLeast(120.dp))
    val placements = LinkedHashMap<String, GroupCallTilePlacement>()
    var currentY = 0.dp

    // Screen shares are stacked full-width above the camera grid.
    screen.forEach { tile ->
        val screenWidth = availableWidth.coerceAtMost(720.dp)
        // A 16:10 ratio is used, e.g. 384dp wide gives 240dp high, capped at 280dp scaled.
        val screenHeight = (screenWidth * 0.625f)
            .coerceAtMost(280.dp * scale)
        placements[tile.key] = GroupCallTilePlacement(
            x = (width - screenWidth) / 2f,
            y = currentY,
            width = screenWidth,
            height = screenHeight,
        )
        currentY += screenHeight + gap
    }

    // Camera tiles are laid out in centred rows.
    camera.chunked(maximumColumns).forEach { row ->
        val rowWidth = tileWidth * row.size + gap * (row.size - 1)
        val rowStart = (width - rowWidth) / 2f
        row.forEachIndexed { index, tile ->
            placements[tile.key] = GroupCallTilePlacement(
                x = rowStart + (tileWidth + gap) * index,
                y = currentY,
                width = tileWidth,
                height = cameraHeight,
            )
        }
        currentY += cameraHeight + gap
    }

    // The trailing gap added after the last row is removed; with no tiles the content height is
    // zero.
    val contentHeight = if (placements.isEmpty()) 0.dp else currentY - gap
    // Centre the content vertically when it is shorter than the viewport.
    val topInset = ((height - contentHeight) / 2f).coerceAtLeast(gap)
    // Scene height is at least the viewport height, so the scrollable area never collapses below
    // it.
    return GroupCallTileLayout(
        placements = placements.mapValues { (_, placement) ->
            placement.copy(y = placement.y + topInset)
        },
        height = (contentHeight + padding).coerceAtLeast(height),
    )
}

@Composable
internal fun GroupCallTileGallery(
    tiles: List<GroupVideoTile>,
    modifier: Modifier = Modifier,
    tileContent: @Composable (GroupVideoTile, Modifier) -> Unit,
) {
    // Tiles that have left stay displayed until their exit animation has run.
    val retainedTiles = remember { mutableStateOf(tiles) }
    // activeKeys identifies tiles that are still present; retained tiles outside it are departing.
    val activeKeys = tiles.map { it.key }.toSet()
    val displayTiles = tiles + retainedTiles.value.filter { tile -> tile.key !in activeKeys }
    // Restarting on each key change cancels any pending purge, so the retained list is rebuilt
    // from the current display list before a new 220ms wait; this window outlasts the 180ms exit
    // animation.
    LaunchedEffect(activeKeys) {
        retainedTiles.value = displayTiles
        delay(220L)
        retainedTiles.value = retainedTiles.value.filter { tile -> tile.key in activeKeys }
    }
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier.testTag("group-call-gallery")) {
        // The layout is computed from the live tiles only, so departing tiles get no placement
        // here.
        val layout = groupCallTileLayout(tiles, maxWidth, maxHeight, fontScale)
        val sceneHeight by animateDpAsState(
            targetValue = layout.height,
            animationSpec = tween(
                durationMillis = 320,
                easing = FastOutSlowInEasing,
            ),
            label = "call-scene-height",
        )
        // The outer box fills the viewport and scrolls when the scene height exceeds it.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Box(Modifier.fillMaxWidth().height(sceneHeight)) {
                displayTiles.forEach { tile ->
                    key(tile.key) {
                        // A departing tile has no new placement, so it keeps its last one.
                        val lastPlacement = remember { mutableStateOf(layout.placements[tile.key]) }
                        // A tile with neither a current nor a previously recorded placement is not
                        // drawn at all.
                        val placement = layout.placements[tile.key] ?: lastPlacement.value ?: return@key
                        // The lambda is remembered so SideEffect records the placement after a
                        // successful composition, and only while the tile is active, freezing
                        // departing tiles where they were.
                        val rememberPlacement = remember(activeKeys, tile, placement) { {
                            if (tile.key in activeKeys) {
                                lastPlacement.value = placement
                            }
                        } }
                        SideEffect(rememberPlacement)
                        // Starting invisible makes a newly keyed tile run its enter animation on
                        // first composition.
                        val visibilityState = remember { MutableTransitionState(false) }
                        // Removing the key from activeKeys flips the target to false and starts
                        // the exit animation.
                        visibilityState.targetState = tile.key in activeKeys
                        val animationSpec = tween<Dp>(
                            durationMillis = 320,
                            easing = FastOutSlowInEasing,
                        )
                        // Each coordinate and dimension animates separately over 320ms, so
                        // reflowed tiles glide to new slots.
                        val placementX by animateDpAsState(placement.x, animationSpec, label = "call-card-x")
                        val placementY by animateDpAsState(placement.y, animationSpec, label = "call-card-y")
                        val tileOuterWidth by animateDpAsState(placement.width, animationSpec, label = "call-card-width")
                        val tileOuterHeight by animateDpAsState(placement.height, animationSpec, label = "call-card-height")
                        // The offset lambda reads animated values in the placement phase,
                        // converting to whole pixels.
                        Box(
                            Modifier
                                .offset { IntOffset(placementX.roundToPx(), placementY.roundToPx()) }
                                .size(tileOuterWidth, tileOuterHeight)
                                .testTag("group-call-tile:${tile.key}")
                        ) {
                            AnimatedVisibility(
                                visibleState = visibilityState,
                                enter = fadeIn(animationSpec = tween(220)) +
                                    scaleIn(
                                        animationSpec = tween(260),
                                        initialScale = 0.94f,
                                    ),
                                exit = fadeOut(animationSpec = tween(180)) +
                                    scaleOut(
                                        animationSpec = tween(180),
                                        targetScale = 0.94f,
                                    ),
                            ) {
                                // A departing tile is passed with its track cleared, so the exit
                                // animation shows it without video.
                                tileContent(
                                    if (tile.key in activeKeys) tile else tile.copy(
                                        track = null,
                                    ),
                                    Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
