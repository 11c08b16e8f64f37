/*
 * Builds the call screen's Compose controls: a device button that opens a sheet for picking the
 * audio route and switching the camera, a dropdown version of the route list with a noise
 * suppression toggle, a wrapping row of toggle buttons with an end or leave button, and a compact
 * layout. The caller owns all call state and passes it in as flags, ids and callbacks; the only
 * state kept here is whether the device sheet is open. The button, the sheet and the dropdown all
 * get route labels from routeName, so every list names a route the same way.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Shows a button labelled with the current route's icon and name, and opens CallDeviceSheet inside
 * a CallSheet while expanded is true.
 */
@Composable
internal fun CallDeviceMenu(
    routes: List<CallAudioRoute>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    cameraEnabled: Boolean,
    onSwitchCamera: () -> Unit,
) {
    // The context is the remember key, so the camera list is read again only when the context
    // changes, not on every recomposition.
    val context = LocalContext.current
    // Camera switching is only offered when the device reports more than one camera.
    val multipleCameras = remember(context) {
        // runCatching turns any failure in the camera service lookup into false, which hides the
        // camera switch option rather than crashing the menu.
        runCatching {
            (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.size > 1
        }.getOrDefault(false)
    }
    // rememberSaveable keeps the sheet open across configuration changes such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // This is null when selectedId is null or matches no route; with duplicate ids, firstOrNull
    // picks the first match.
    val selectedRoute = routes.firstOrNull { it.id == selectedId }
    OutlinedButton(
        onClick = { expanded = true },
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (expanded) {
                // The button takes primary colors while its sheet is open, so it reads as pressed.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            },
            contentColor = if (expanded) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        ),
        interactionSource = rememberCallInteractionSource(),
    ) {
        Icon(
            imageVector = when (selectedRoute?.type) {
                // The else branch covers both Wired and a null selection, so a headset icon is
                // also the default before any route is known.
                CallAudioRouteType.Earpiece -> Icons.Filled.PhoneInTalk
                CallAudioRouteType.Speaker -> Icons.AutoMirrored.Filled.VolumeUp
                CallAudioRouteType.Bluetooth -> Icons.Filled.Bluetooth
                else -> Icons.Filled.Headset
            },
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        // With no matching route, the label falls back to the same pending text that the route
        // list shows when it is empty.
        val route = selectedRoute?.let { routeName(it) } ?: stringResource(R.string.call_route_pending)
        Text("${stringResource(R.string.call_devices)} · $route")
    }
    if (expanded) {
        // Both the sheet's own dismissal and its cancel button clear expanded; onSelect is passed
        // through unchanged, so picking a route leaves the sheet open.
        CallSheet(onDismiss = { expanded = false }) {
            CallDeviceSheet(
                routes = routes,
                selectedId = selectedId,
                onSelect = onSelect,
                cameraEnabled = cameraEnabled && multipleCameras,
                onSwitchCamera = onSwitchCamera,
                onDismiss = { expanded = false },
            )
        }
    }
}

/**
 * Lays out the sheet contents: a title, the radio list of routes, an optional switch camera action
 * and a cancel action.
 */
@Composable
internal fun CallDeviceSheet(
    routes: List<CallAudioRoute>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    cameraEnabled: Boolean,
    onSwitchCamera: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.call_devices), style = MaterialTheme.typography.titleLarge)
        CallAudioRouteOptions(routes, selectedId, onSelect)
        if (cameraEnabled) {
            TextButton(
                onClick = onSwitchCamera,
                content = { Text(stringResource(R.string.call_action_switch_camera)) },
                interactionSource = rememberCallInteractionSource(),
            )
        }
        TextButton(
            onClick = onDismiss,
            content = { Text(stringResource(R.string.common_cancel)) },
            interactionSource = rememberCallInteractionSource(),
        )
    }
}

/**
 * Draws one full-width row per route, acting as a radio group keyed by route id.
 */
@Composable
internal fun CallAudioRouteOptions(
    routes: List<CallAudioRoute>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // An empty list shows the pending text; the forEach below then draws nothing, so no early
    // return is needed.
    if (routes.isEmpty()) {
        Text(stringResource(R.string.call_route_pending))
    }
    routes.forEach { route ->
        val selected = route.id == selectedId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    },
                )
                .border(
                    width = 1.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    },
                    shape = RoundedCornerShape(14.dp),
                )
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = { onSelect(route.id) },
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected,
                onClick = null,
                interactionSource = rememberCallInteractionSource(),
            )
            Text(
                routeName(route),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            )
            if (selected) {
                Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.call_device_selected))
            }
        }
    }
}

/**
 * Emits menu items for a dropdown that the caller owns: one item per route, then a noise
 * suppression toggle. Every click calls closeMenu before running the action.
 */
@Composable
internal fun CallAudioMenuItems(
    routes: List<CallAudioRoute>,
    selectedId: String?,
    noiseSuppressed: Boolean,
    onSelect: (String) -> Unit,
    onNoise: () -> Unit,
    closeMenu: () -> Unit,
) {
    routes.forEach { route ->
        val selected = route.id == selectedId
        DropdownMenuItem(
            text = { Text(routeName(route)) },
            onClick = {
                closeMenu()
                onSelect(route.id)
            },
            leadingIcon = {
                Icon(
                    imageVector = when (route.type) {
                        CallAudioRouteType.Earpiece -> Icons.Filled.PhoneInTalk
                        CallAudioRouteType.Speaker -> Icons.AutoMirrored.Filled.VolumeUp
                        CallAudioRouteType.Bluetooth -> Icons.Filled.Bluetooth
                        CallAudioRouteType.Wired -> Icons.Filled.Headset
                    },
                    contentDescription = null,
                )
            },
            trailingIcon = {
                if (selected) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = stringResource(R.string.call_device_selected),
                    )
                }
            },
        )
    }
    // The label names the action that a tap will do: when suppression is on, it shows the turn-off
    // text.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (noiseSuppressed) {
                        R.string.call_action_noise_suppression_off
                    } else {
                        R.string.call_action_noise_suppression_on
                    },
                ),
            )
        },
        onClick = {
            closeMenu()
            onNoise()
        },
        leadingIcon = { Icon(Icons.Filled.Tune, contentDescription = null) },
    )
}

/**
 * Earpiece and speaker use fixed labels; Bluetooth and wired routes add the device's own label
 * through deviceRouteName.
 */
@Composable
private fun routeName(route: CallAudioRoute): String = when (route.type) {
    CallAudioRouteType.Earpiece -> stringResource(R.string.call_audio_route_earpiece)
    CallAudioRouteType.Speaker -> stringResource(R.string.call_audio_route_speaker)
    CallAudioRouteType.Bluetooth -> deviceRouteName(stringResource(R.string.call_audio_route_bluetooth), route.label)
    CallAudioRouteType.Wired -> deviceRouteName(stringResource(R.string.call_audio_route_wired), route.label)
}

/**
 * Leaves out a device label that is blank or equal to the type name. For example, type "Bluetooth"
 * with device "" or "Bluetooth" gives "Bluetooth", and with device "Car kit" gives "Bluetooth ·
 * Car kit".
 */
private fun deviceRouteName(type: String, device: String): String =
    if (device.isBlank() || device == type) type else "$type · $device"

/**
 * Wraps the toggle buttons and the end button in a FlowRow so they move to new lines on narrow
 * screens. A deafened note is emitted after the row as a sibling, so its position depends on the
 * parent layout.
 */
@Suppress("LongParameterList")
@Composable
internal fun CallControls(
    muted: Boolean,
    deafened: Boolean,
    camera: Boolean,
    sharing: Boolean,
    noiseSuppressed: Boolean,
    group: Boolean,
    onMute: () -> Unit,
    onDeafen: () -> Unit,
    onCamera: () -> Unit,
    onScreen: () -> Unit,
    onNoise: () -> Unit,
    onEnd: () -> Unit,
    compact: Boolean = false,
) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The mic counts as active when not muted, and it is disabled while deafened, so mute
        // cannot be changed until own sound is back on.
        CallStateButton(
            Icons.Filled.Mic,
            Icons.Filled.MicOff,
            !muted,
            R.string.call_label_mic,
            R.string.call_action_unmute,
            R.string.call_action_mute,
            onMute,
            enabled = !deafened,
        )
        // Own sound counts as active when not deafened, so its on and off icons follow the
        // inverted flag.
        CallStateButton(
            Icons.AutoMirrored.Filled.VolumeUp,
            Icons.AutoMirrored.Filled.VolumeOff,
            !deafened,
            R.string.call_label_own_sound,
            R.string.call_action_own_sound_on,
            R.string.call_action_own_sound_off,
            onDeafen,
        )
        CallStateButton(
            Icons.Filled.Videocam,
            Icons.Filled.VideocamOff,
            camera,
            R.string.call_label_camera,
            R.string.call_action_camera_on,
            R.string.call_action_camera_off,
            onCamera,
        )
        // Screen share uses the same icon in both states; only the colors and the spoken labels
        // show whether sharing is on.
        CallStateButton(
            Icons.AutoMirrored.Filled.ScreenShare,
            Icons.AutoMirrored.Filled.ScreenShare,
            sharing,
            R.string.call_label_screen,
            R.string.call_action_start_screen_share,
            R.string.call_action_stop_screen_share,
            onScreen,
        )
        // Compact mode leaves out the noise suppression button to save space.
        if (!compact) {
            CallStateButton(
                Icons.Filled.Tune,
                Icons.Filled.Tune,
                noiseSuppressed,
                R.string.call_label_noise,
                R.string.call_action_noise_suppression_on,
                R.string.call_action_noise_suppression_off,
                onNoise,
            )
        }
        // The end button uses error colors, and with group set its icon and text change to leaving
        // the call instead of ending it.
        Button(
            onClick = onEnd,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            elevation = null,
            interactionSource = rememberCallInteractionSource(),
        ) {
            Icon(
                if (group) Icons.AutoMirrored.Filled.ExitToApp else Icons.Filled.CallEnd,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(if (group) R.string.group_call_leave else R.string.call_action_end),
            )
        }
    }
    // This note explains why the mic button is disabled while deafened.
    if (deafened) {
        Text(
            text = stringResource(R.string.call_microphone_deafened),
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A toggle button whose active flag picks the icon, the colors, the spoken action and the on or
 * off state, while the visible label stays the same. For the mic when unmuted, active is true, so
 * it shows the Mic icon and announces the mute action with the on state.
 */
@Composable
private fun CallStateButton(
    onIcon: ImageVector,
    offIcon: ImageVector,
    active: Boolean,
    label: Int,
    enableAction: Int,
    disableAction: Int,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The spoken action is the opposite of the current state: an active button announces its
    // disable action.
    val action = stringResource(if (active) disableAction else enableAction)
    val state = stringResource(if (active) R.string.call_state_on else R.string.call_state_off)
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.semantics(mergeDescendants = false) {
            contentDescription = action
            stateDescription = state
        },
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (active) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            },
            contentColor = if (active) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        ),
        elevation = null,
        interactionSource = rememberCallInteractionSource(),
    ) {
        Icon(if (active) onIcon else offIcon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(label))
    }
}

/**
 * Compact call layout: the title, a restore button, and then the caller's controls slot, all in
 * one scrolling column.
 */
@Composable
internal fun CompactCallContent(
    title: String,
    onRestore: () -> Unit,
    controls: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        TextButton(
            onClick = onRestore,
            content = { Text(stringResource(R.string.call_action_restore)) },
            interactionSource = rememberCallInteractionSource(),
        )
        // The controls slot is drawn last, under the restore button, and scrolls with the rest of
        // the column.
        controls()
    }
}
