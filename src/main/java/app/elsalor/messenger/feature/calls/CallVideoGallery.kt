/*
 * Renders a call's video area in one of three modes: caller-supplied compact content, a
 * full-screen dialog around one tile, or an inline column that shows either one focused tile or
 * the whole tile gallery. All view choices live in presentation.view, a CallVideoViewState that is
 * reconciled against the current tile keys on each composition. Every click handler stores a new
 * state there, and recomposition then picks the mode. Screen-share viewing is resumed and paused
 * through onScreenShareViewing. openFullscreen and exitFullscreen call it before they store the
 * new view. A per-tile menu sheet is drawn after whichever non-compact mode is active.
 */
package app.elsalor.messenger.feature.calls

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.elsalor.messenger.core.common.model.CallMediaSource

/**
 * Takes the tiles and the local media flags, plus callbacks for each control. It derives the
 * selected, fullscreen and menu tiles from the reconciled view, then composes the matching mode
 * and, when a menu is open, the menu sheet.
 */
@Composable
fun CallVideoGallery(
    tiles: List<GroupVideoTile>,
    renderer: CallVideoRenderer?,
    listeningState: CallListeningState,
    group: Boolean,
    deafened: Boolean,
    localMuted: Boolean,
    localVideoEnabled: Boolean,
    screenSharing: Boolean,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onStopScreenShare: () -> Unit,
    onRemoteAudioChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    modifier: Modifier = Modifier,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    header: @Composable () -> Unit = {},
    controls: @Composable () -> Unit,
    presentation: CallPresentationState,
    compact: Boolean = false,
    compactContent: @Composable () -> Unit = {},
    onToggleSelfDeafen: () -> Unit = {},
    onLeave: () -> Unit = {},
    onSwitchCamera: (() -> Unit)? = null,
    onLocalMenu: (() -> Unit)? = null,
    fullscreenActions: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current
    val activeKeys = tiles.map { it.key }.toSet()
    // The reconciled state is used at once for this frame, so a frame drawn just after a tile
    // leaves already ignores its stale keys. The effect below stores the result back only after
    // composition, and runs again whenever the key set changes.
    val view = presentation.view.reconcile(activeKeys)
    LaunchedEffect(activeKeys) {
        presentation.view = presentation.view.reconcile(activeKeys)
    }
    val selected = tiles.firstOrNull { it.key == view.selectedKey }
    val fullscreen = tiles.firstOrNull { it.key == view.fullscreenKey }
    // A menu whose key names a remote screen share that is currently paused resolves to null here,
    // which lets the effect below close it.
    val menuTile = tiles.firstOrNull { it.key == view.menuKey && pausedShare(pausedScreenShares, it) == null }
    // In compact mode, or when the view reports nothing to undo, back presses are not intercepted
    // and go to other handlers.
    val interceptsBack = !compact && view.handlesBack
    BackHandler(enabled = interceptsBack) {
        // The order is significant: an open menu closes first, even over fullscreen. Only then is
        // fullscreen left, through exitFullscreen, so that a viewing pause is reported. Any other
        // state steps back through view.back().
        when {
            view.menuKey != null -> presentation.view = view.back()
            fullscreen != null -> exitFullscreen(view, tiles, onScreenShareViewing, presentation)
            else -> presentation.view = view.back()
        }
    }
    // Close the menu once its tile is gone or its screen share got paused
    LaunchedEffect(menuTile, view.menuKey) {
        // This reads presentation.view at run time rather than the captured view, so it clears
        // only menuKey on the latest stored state.
        if (view.menuKey != null && menuTile == null) presentation.view = presentation.view.copy(menuKey = null)
    }

    if (compact) {
        compactContent()
    } else if (fullscreen != null) {
        // Fullscreen uses a Dialog that is not constrained to the platform width and does not fit
        // system windows, so the tile can cover the whole screen.
        Dialog(
            onDismissRequest = { exitFullscreen(view, tiles, onScreenShareViewing, presentation) },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The unchecked cast takes the Dialog's own window from the view hosting this content;
            // it throws ClassCastException if that parent is not a DialogWindowProvider.
            val window = (LocalView.current.parent as DialogWindowProvider).window
            // System bars are hidden while the dialog is shown, and a swipe reveals them only
            // briefly. onDispose shows them again when the dialog leaves composition or the window
            // changes.
            DisposableEffect(window) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
                onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
            }
            // The density captured outside the dialog is provided again, so content inside it is
            // sized with that same density.
            CompositionLocalProvider(LocalDensity provides density) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                ) {
                    // The fullscreen tile is passed both as the fullscreen tile and as the tile to
                    // draw. immersive = true makes any tap exit fullscreen and removes the menu
                    // and fullscreen buttons.
                    tileContent(
                        listeningState, deafened, onSwitchCamera, fullscreen, selected, renderer, view, presentation, tiles,
                        onScreenShareViewing, pausedScreenShares, onLocalMenu, fullscreen,
                        Modifier.fillMaxSize().testTag("group-call-fullscreen-video"), immersive = true,
                    )
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .safeDrawingPadding()
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight with fill = false lets the name label take only the width it
                        // needs and ellipsize when space runs short. The Spacer pushes
                        // fullscreenActions to the far end.
                        Surface(
                            modifier = Modifier.weight(1f, fill = false),
                            shape = RoundedCornerShape(12.dp),
                            color = Color.Black.copy(alpha = .65f),
                            contentColor = Color.White,
                        ) {
                            Text(
                                stringResource(R.string.call_screen_of, fullscreen.participant.displayName),
                                Modifier.padding(10.dp),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        Surface(
                            shape = RoundedCornerShape(24.dp),
                            color = Color.Black.copy(alpha = .65f),
                            contentColor = Color.White,
                        ) {
                            fullscreenActions()
                        }
                    }
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .safeDrawingPadding()
                            .padding(bottom = 8.dp),
                        shape = RoundedCornerShape(40.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = .94f),
                    ) {
                        // When pausing, a local screen share is stopped first and exitFullscreen
                        // then gets stopLocalShare = false. A remote share gets stopLocalShare =
                        // true. The negation of isLocal is passed in both cases.
                        GroupCallRoundControls(
                            muted = localMuted,
                            deafened = deafened,
                            camera = localVideoEnabled,
                            sharing = screenSharing,
                            onMute = onToggleMute,
                            onDeafen = onToggleSelfDeafen,
                            onCamera = onToggleCamera,
                            onScreen = onStopScreenShare,
                            onLeave = onLeave,
                            onCollapseViewing = { exitFullscreen(view, tiles, onScreenShareViewing, presentation) },
                            onPauseViewing = {
                                if (fullscreen.isLocal) onStopScreenShare()
                                exitFullscreen(view, tiles, onScreenShareViewing, presentation, stopLocalShare = !fullscreen.isLocal)
                            },
                            localScreen = fullscreen.isLocal,
                            group = group,
                        )
                    }
                }
            }
        }
    } else {
        // visible is null here, so the inline column always shows the header and focuses only the
        // selected tile, if any.
        content(
            header,
            selected,
            controls,
            view,
            presentation,
            tiles,
            listeningState,
            deafened,
            onSwitchCamera,
            fullscreen,
            renderer,
            onScreenShareViewing,
            pausedScreenShares,
            onLocalMenu,
            null,
            modifier,
        )
    }
    // The menu is composed after the mode branch, so it can open over both inline and fullscreen
    // modes. Dismissing it clears only menuKey.
    if (!compact && menuTile != null) {
        CallSheet(onDismiss = { presentation.view = view.copy(menuKey = null) }) {
            callMenuContent(
                menuTile, view, tiles, onScreenShareViewing, presentation, fullscreen, deafened, localMuted,
                localVideoEnabled, screenSharing, onToggleMute, onToggleCamera, onStopScreenShare, listeningState,
                onRemoteAudioChange,
            )
        }
    }
}

/**
 * Asks the view state for its exit transition. If the result carries a pause, viewing of that
 * identity and publication is reported as false before the new view is stored. The callback
 * therefore fires while the old view is still current.
 */
private fun exitFullscreen(
    view: CallVideoViewState,
    tiles: List<GroupVideoTile>,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    presentation: CallPresentationState,
    stopLocalShare: Boolean = false,
) {
    val update = view.exitScreenViewing(tiles, stopLocalShare)
    update.pause?.let { onScreenShareViewing(it.identity, it.publicationSid, false) }
    presentation.view = update.view
}
/**
 * For a remote tile whose share is in the paused map, viewing is resumed before the view switches.
 * For example, userId u1 with publicationSid s1 present in the map calls onScreenShareViewing(u1,
 * s1, true). Local tiles and tiles without a publicationSid skip the callback and only go
 * fullscreen.
 */
private fun openFullscreen(view: CallVideoViewState, paused: Map<ScreenShareKey, PausedScreenShare>, onScreenShareViewing: (String, String, Boolean) -> Unit, presentation: CallPresentationState, tile: GroupVideoTile) {
    if (!tile.isLocal) {
        val publicationSid = tile.publicationSid
        if (publicationSid != null && paused.containsKey(ScreenShareKey(tile.participant.userId, publicationSid))) {
            onScreenShareViewing(tile.participant.userId, publicationSid, true)
        }
    }
    presentation.view = view.fullscreen(tile.key)
}
/**
 * Local tiles never count as paused. A remote tile without a publicationSid yields null, and
 * otherwise the map is looked up by userId and publicationSid.
 */
private fun pausedShare(map: Map<ScreenShareKey, PausedScreenShare>, tile: GroupVideoTile): PausedScreenShare? =
    if (tile.isLocal) null else tile.publicationSid?.let { map[ScreenShareKey(tile.participant.userId, it)] }

/**
 * Draws one participant tile and wires its clicks into the view state. The same wiring serves the
 * gallery, the focused inline tile and the fullscreen dialog.
 */
@Composable
private fun tileContent(
    listeningState: CallListeningState, deafened: Boolean, onSwitchCamera: (() -> Unit)?, fullscreen: GroupVideoTile?, selected: GroupVideoTile?, renderer: CallVideoRenderer?,
    view: CallVideoViewState, presentation: CallPresentationState, tiles: List<GroupVideoTile>, onScreenShareViewing: (String, String, Boolean) -> Unit,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onLocalMenu: (() -> Unit)?,
    tile: GroupVideoTile,
    modifier: Modifier,
    immersive: Boolean = false,
) {
    // key(tile.key) keeps each tile's remembered state attached to that tile when the list
    // reorders or tiles come and go.
    key(tile.key) {
        val level = listeningState.level(tile.audioKey())
        // A remote tile shows audio as disabled when the user is self-deafened or that tile's gain
        // is exactly 0.0. For example, deafened = false with gain 0.0 gives true. A local tile
        // follows only the deafened flag.
        val deafen = if (tile.isLocal) deafened else deafened || level.gain == 0.0
        // The menu button is offered only for remote tiles outside fullscreen. Local tiles reach
        // their menu by long press, which uses onLocalMenu when one is given.
        val onClick = if (!immersive && !tile.isLocal) ({ presentation.view = view.openMenu(tile.key) }) else null
        GroupCallParticipantTile(
            participant = tile.participant,
            videoTrack = tile.track,
            renderer = renderer,
            source = tile.source,
            modifier = modifier.combinedClickable(
                onLongClickLabel = stringResource(R.string.call_card_menu, tile.participant.displayName),
                onLongClick = { if (tile.isLocal && onLocalMenu != null) onLocalMenu() else presentation.view = view.openMenu(tile.key) },
                onClick = {
                    when {
                        // immersive is checked first, so in fullscreen every tap exits, even on a
                        // screen tile. Outside fullscreen a screen tile opens fullscreen, and any
                        // other tile becomes the selected one.
                        immersive -> exitFullscreen(view, tiles, onScreenShareViewing, presentation)
                        tile.source == CallMediaSource.ScreenVideo -> openFullscreen(view, pausedScreenShares, onScreenShareViewing, presentation, tile)
                        else -> presentation.view = view.select(tile.key)
                    }
                },
            ),
            audioDisabled = deafen,
            onMenu = onClick,
            onFullscreen = if (!immersive && tile.source == CallMediaSource.ScreenVideo) { {
                // The toggle depends on whether any tile is fullscreen, not only this one. The
                // button is offered only when not immersive, so in practice it opens fullscreen.
                if (fullscreen != null) exitFullscreen(view, tiles, onScreenShareViewing, presentation)
                else openFullscreen(view, pausedScreenShares, onScreenShareViewing, presentation, tile)
            } } else null,
            fullscreen = fullscreen != null,
            paused = pausedShare(pausedScreenShares, tile),
            onResume = tile.publicationSid?.let { { openFullscreen(view, pausedScreenShares, onScreenShareViewing, presentation, tile) } },
            onSwitchCamera = if (tile.isLocal && tile.source == CallMediaSource.Camera) onSwitchCamera else null,
            focused = tile.key == (fullscreen ?: selected)?.key,
            smallCamera = tile.source == CallMediaSource.Camera && tile.key != (fullscreen ?: selected)?.key,
            isLocal = tile.isLocal,
            immersive = immersive,
        )
    }
}

/**
 * Builds the inline mode: an optional header, a back button, a weighted area holding either one
 * tile or the gallery, and the controls below it.
 */
@Composable
private fun content(
    header: @Composable () -> Unit,
    selected: GroupVideoTile?,
    controls: @Composable () -> Unit,
    view: CallVideoViewState,
    presentation: CallPresentationState,
    tiles: List<GroupVideoTile>,
    listeningState: CallListeningState,
    deafened: Boolean,
    onSwitchCamera: (() -> Unit)?,
    fullscreen: GroupVideoTile?,
    renderer: CallVideoRenderer?,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onLocalMenu: (() -> Unit)?,
    visible: GroupVideoTile?,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null visible tile means a fullscreen-style inline view. It hides the header, and
        // its back button steps back with view.back() instead of returning to the grid.
        if (visible == null) header()
        if (visible != null || selected != null) {
            TextButton(
                onClick = { presentation.view = if (visible != null) view.back() else view.all() },
                interactionSource = rememberCallInteractionSource(),
            ) {
                Text(
                    stringResource(if (visible != null) R.string.call_exit_fullscreen else R.string.group_call_back_to_grid),
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // visible takes priority over selected. When both are null, the gallery is shown.
            val contentTile = visible ?: selected
            if (contentTile != null) {
                tileContent(
                    listeningState, deafened, onSwitchCamera, fullscreen, selected, renderer, view, presentation, tiles,
                    onScreenShareViewing, pausedScreenShares, onLocalMenu, contentTile, Modifier.fillMaxSize().padding(8.dp),
                )
            } else {
                // The gallery receives a lambda for each tile, so gallery tiles share exactly the
                // same click, menu and pause wiring as a focused tile.
                GroupCallTileGallery(
                    tiles = tiles,
                    modifier = Modifier.fillMaxSize(),
                    tileContent = { tileData, tileModifier ->
                        tileContent(listeningState, deafened, onSwitchCamera, fullscreen, selected, renderer, view, presentation, tiles, onScreenShareViewing, pausedScreenShares, onLocalMenu, tileData, tileModifier)
                    },
                )
            }
        }
        controls()
    }
}

/**
 * Fills the per-tile menu sheet. It shows a title, a way back to the grid, a button for each of
 * the participant's tiles, and then local media actions or remote listening controls.
 */
@Composable
private fun callMenuContent(
    tile: GroupVideoTile,
    view: CallVideoViewState,
    tiles: List<GroupVideoTile>,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    presentation: CallPresentationState,
    fullscreen: GroupVideoTile?,
    deafened: Boolean,
    localMuted: Boolean,
    localVideoEnabled: Boolean,
    screenSharing: Boolean,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onStopScreenShare: () -> Unit,
    listeningState: CallListeningState,
    onRemoteAudioChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (tile.source == CallMediaSource.ScreenVideo) stringResource(R.string.call_screen_of, tile.participant.displayName) else tile.participant.displayName,
            style = MaterialTheme.typography.titleLarge,
        )
        // Shown only when something is selected or fullscreen. In fullscreen it goes through
        // exitFullscreen so that a viewing pause is still reported. Otherwise it resets to the
        // grid with view.all().
        if (view.selectedKey != null || view.fullscreenKey != null) {
            TextButton(
                onClick = { if (fullscreen != null) exitFullscreen(view, tiles, onScreenShareViewing, presentation) else presentation.view = view.all() },
                interactionSource = rememberCallInteractionSource(),
            ) { Text(stringResource(R.string.group_call_back_to_grid)) }
        }
        // Lists every tile of the same user, including this one. Picking a screen tile while in
        // fullscreen keeps fullscreen on that tile. Any other pick clears fullscreen, and the menu
        // closes either way.
        tiles.filter { it.participant.userId == tile.participant.userId }.forEach { sibling ->
            TextButton(
                onClick = { presentation.view = view.copy(selectedKey = sibling.key, menuKey = null, fullscreenKey = if (fullscreen != null && sibling.source == CallMediaSource.ScreenVideo) sibling.key else null) },
                interactionSource = rememberCallInteractionSource(),
            ) {
                Text(stringResource(if (sibling.source == CallMediaSource.Camera) R.string.call_view_camera else R.string.call_screen_of, sibling.participant.displayName))
            }
        }
        // Each local action runs its callback and then closes the menu. Mute is disabled while
        // self-deafened.
        if (tile.isLocal) {
            TextButton(
                onClick = { onToggleMute(); presentation.view = view.copy(menuKey = null) },
                enabled = !deafened,
                interactionSource = rememberCallInteractionSource(),
            ) {
                Text(stringResource(if (localMuted) R.string.call_action_unmute else R.string.call_action_mute))
            }
            TextButton(
                onClick = { onToggleCamera(); presentation.view = view.copy(menuKey = null) },
                interactionSource = rememberCallInteractionSource(),
            ) {
                Text(stringResource(if (localVideoEnabled) R.string.call_action_camera_off else R.string.call_action_camera_on))
            }
            if (screenSharing) {
                TextButton(
                    onClick = { onStopScreenShare(); presentation.view = view.copy(menuKey = null) },
                    interactionSource = rememberCallInteractionSource(),
                ) {
                    Text(stringResource(R.string.call_stop_screen_share))
                }
            }
        } else {
            // The title and the level shown both follow the audio source derived from the tile.
            // Changes go straight to onRemoteAudioChange under that key.
            val audioKey = tile.audioKey()
            AudioLevelControl(
                title = stringResource(if (audioKey.source == CallMediaSource.ScreenAudio) R.string.call_listening_screen else R.string.call_listening_voice),
                level = listeningState.level(audioKey),
                onChange = { onRemoteAudioChange(audioKey, it) },
            )
            // Stop viewing is offered only for screen-audio tiles that have a publicationSid. In
            // fullscreen it goes through exitFullscreen with stopLocalShare = true. Otherwise it
            // reports viewing as false directly and closes the menu.
            if (audioKey.source == CallMediaSource.ScreenAudio) {
                tile.publicationSid?.let { sid ->
                    TextButton(
                        onClick = { if (fullscreen != null) { exitFullscreen(view, tiles, onScreenShareViewing, presentation, stopLocalShare = true) } else { onScreenShareViewing(tile.participant.userId, sid, false); presentation.view = view.copy(menuKey = null) } },
                        interactionSource = rememberCallInteractionSource(),
                    ) {
                        Text(stringResource(R.string.call_stop_viewing_screen))
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
