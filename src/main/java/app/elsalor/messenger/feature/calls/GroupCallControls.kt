/*
 * Compose pieces for a call screen. One helper checks for front and back cameras, and a row of
 * round buttons toggles microphone, own sound, camera and screen share, then ends with a red
 * end/stop button. A one-line header holds title and subtitle plus a caller-supplied menu slot,
 * and an overflow dropdown carries the remaining actions. The caller owns all call state: each
 * composable receives current flags and callbacks and renders from them. Only the dropdown's open
 * flag is held locally. The camera check's Boolean fits GroupCallMoreMenu's canSwitchCamera
 * parameter.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Diversity3
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Можно ли переключать камеру: на устройстве есть и фронтальная, и основная.
 * Любая ошибка доступа к CameraManager → false.
 */
@Composable
fun rememberCanSwitchCallCamera(): Boolean {
    // remember is keyed on the context, so camera enumeration runs once per context instead of on
    // every recomposition.
    val context = LocalContext.current
    return remember(context) {
        // runCatching covers the service cast, cameraIdList and each characteristics query; any
        // exception thrown there makes getOrDefault return false.
        runCatching {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // LENS_FACING may come back null for a camera; such entries stay in the list and
            // simply match neither constant below.
            val facings = manager.cameraIdList.map {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)
            }
            // Both facings are required. Facings [BACK, FRONT, EXTERNAL] give true, [BACK, BACK]
            // give false, and an empty id list gives false.
            facings.contains(CameraCharacteristics.LENS_FACING_FRONT) &&
                facings.contains(CameraCharacteristics.LENS_FACING_BACK)
        }.getOrDefault(false)
    }
}

// ============================================================================
//  Общие компракт-кнопки управления звонком (фон → кружок, без лишних плашек).
// ============================================================================

@Composable
fun GroupCallRoundControls(
    muted: Boolean,
    deafened: Boolean,
    camera: Boolean,
    sharing: Boolean,
    onMute: () -> Unit,
    onDeafen: () -> Unit,
    onCamera: () -> Unit,
    onScreen: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
    /** Если задано, вместо камеры/демонстрации показывается «Свернуть просмотр». */
    onCollapseViewing: (() -> Unit)? = null,
    /** Если задано, красная кнопка ставит просмотр на паузу вместо выхода из звонка. */
    onPauseViewing: (() -> Unit)? = null,
    /** Красная кнопка останавливает именно локальную демонстрацию. */
    localScreen: Boolean = false,
    /** Для direct-call и group-call одинаковые кнопки показывают разные действия. */
    group: Boolean = true,
) {
    // Buttons sit centered with 8dp gaps in this order: mute, deafen, then camera and screen share
    // or a single collapse button, then the red button.
    Row(
        modifier = modifier.padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mute не имеет смысла при deafen: входного аудио всё равно нет.
        GroupCallRoundButton(
            icon = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
            description = stringResource(if (muted) R.string.call_action_unmute else R.string.call_action_mute),
            active = !muted,
            onClick = onMute,
            enabled = !deafened,
        )
        // Deafen stays enabled whatever the mute state; active is the inverse of deafened, so the
        // filled look means own sound is on.
        GroupCallRoundButton(
            icon = if (deafened) Icons.Filled.HeadsetOff else Icons.Filled.Headphones,
            description = stringResource(
                if (deafened) R.string.call_action_own_sound_on else R.string.call_action_own_sound_off
            ),
            active = !deafened,
            onClick = onDeafen,
        )
        // A non-null onCollapseViewing replaces both camera and screen buttons, so onCamera and
        // onScreen cannot be reached from this row in that mode.
        if (onCollapseViewing == null) {
            // The label names what a tap does, not the current state: with camera true it reads
            // the camera-off action.
            GroupCallRoundButton(
                icon = if (camera) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                description = stringResource(if (camera) R.string.call_action_camera_off else R.string.call_action_camera_on),
                active = camera,
                onClick = onCamera,
            )
            // The icon never changes; only fill color and label reflect sharing.
            GroupCallRoundButton(
                icon = Icons.AutoMirrored.Filled.ScreenShare,
                description = stringResource(
                    if (sharing) R.string.call_action_stop_screen_share else R.string.call_action_start_screen_share
                ),
                active = sharing,
                onClick = onScreen,
            )
        } else {
            // Passed active = false, so the collapse button always uses the unfilled colors.
            GroupCallRoundButton(
                icon = Icons.Filled.FullscreenExit,
                description = stringResource(R.string.call_collapse_screen_viewing),
                active = false,
                onClick = onCollapseViewing,
            )
        }
        // Красная кнопка «Завершить» — главное действие всегда на виду.
        FilledIconButton(
            onClick = onPauseViewing ?: onLeave,
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            interactionSource = rememberCallInteractionSource(),
        ) {
            // Icon and label use the same null check on onPauseViewing as onClick, so they always
            // describe the callback that is wired. Without a pause callback the label is leave for
            // group calls or end for direct calls. With one, localScreen picks stop-share over
            // exit-viewing, and group is ignored. Example: onPauseViewing set, localScreen true
            // gives the StopScreenShare icon and the stop-share label.
            Icon(
                imageVector = if (onPauseViewing == null) {
                    Icons.Filled.CallEnd
                } else {
                    Icons.AutoMirrored.Filled.StopScreenShare
                },
                contentDescription = stringResource(
                    if (onPauseViewing == null) {
                        if (group) R.string.group_call_leave else R.string.call_action_end
                    } else if (localScreen) {
                        R.string.call_action_stop_screen_share
                    } else {
                        R.string.call_exit_screen_viewing
                    },
                ),
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * Круглая кнопка 48dp с активным (заливка primary) / неактивным состоянием;
 * состояние озвучивается через stateDescription.
 */
@Composable
private fun GroupCallRoundButton(
    icon: ImageVector,
    description: String,
    active: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The state text is resolved here because stringResource is composable and cannot be called
    // inside the semantics lambda.
    val stateText = stringResource(if (active) R.string.call_state_on else R.string.call_state_off)
    // With enabled false, taps do nothing, but stateDescription still announces on or off.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).semantics { stateDescription = stateText },
        enabled = enabled,
        // Неактивная — surfaceContainerHigh, активная — primary.
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (active) MaterialTheme.colorScheme.primary
                             else MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = if (active) MaterialTheme.colorScheme.onPrimary
                           else MaterialTheme.colorScheme.onSurface,
        ),
        interactionSource = rememberCallInteractionSource(),
    ) {
        // contentDescription carries the action and stateDescription the on/off state, so a screen
        // reader announces both.
        Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(24.dp))
    }
}

// ============================================================================
//  Шапка звонка: название + подзаголовок + иконка-меню.
// ============================================================================

@Composable
fun GroupCallHeader(
    title: String,
    subtitle: String,
    menu: @Composable () -> Unit,
) {
    // Одна строка → ellipsize: многострочный subtitle не раздувает шапку.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column only the width left after the menu, so long titles
        // ellipsize and never push the menu off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }
        // Any composable can be passed here, for example GroupCallMoreMenu.
        menu()
    }
}

/**
 * Иконка-меню (IconButton + DropdownMenu).
 * Содержит то, что не влезает в видимые контролы: свернуть, участники,
 * камера и демонстрация в полноэкранном режиме, диагностика.
 * [audioActions] — вывод звука внутрь меню.
 */
@Composable
fun GroupCallMoreMenu(
    onMinimize: () -> Unit,
    onParticipants: () -> Unit,
    onDiagnostics: () -> Unit,
    fullscreen: Boolean = false,
    camera: Boolean = false,
    canSwitchCamera: Boolean = false,
    sharing: Boolean = false,
    onCamera: () -> Unit = {},
    onSwitchCamera: () -> Unit = {},
    onScreen: () -> Unit = {},
    onLeave: () -> Unit = {},
    group: Boolean = true,
    inviteActions: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    audioActions: @Composable (onDismiss: () -> Unit) -> Unit,
) {
    // The open flag is kept with remember, not rememberSaveable, so the menu does not survive
    // recreation such as rotation.
    var expanded by remember { mutableStateOf(false) }
    // The Box makes the DropdownMenu anchor to the icon button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }, interactionSource = rememberCallInteractionSource()) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.call_more_controls))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The invite and audio slots receive a close-menu lambda so items they add can dismiss
            // the menu; a null inviteActions renders nothing.
            inviteActions?.invoke { expanded = false }
            // Minimize appears only outside fullscreen.
            if (!fullscreen) DropdownMenuItem(
                text = { Text(stringResource(R.string.group_call_minimize)) },
                onClick = { expanded = false; onMinimize() },
                leadingIcon = { Icon(Icons.Filled.PictureInPicture, null) },
            )
            // Every item here sets expanded to false before calling its callback, so the menu is
            // already closing when the action runs.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.group_call_participants)) },
                onClick = { expanded = false; onParticipants() },
                leadingIcon = { Icon(Icons.Filled.Diversity3, null) },
            )
            // Свой звук/устройство — всегда под рукой в меню.
            audioActions { expanded = false }
            // Fullscreen adds camera, optional camera switch and screen share here, plus a leave
            // item at the bottom.
            if (fullscreen) {
                DropdownMenuItem(
                    text = { Text(stringResource(if (camera) R.string.call_action_camera_off else R.string.call_action_camera_on)) },
                    onClick = { expanded = false; onCamera() },
                    leadingIcon = { Icon(Icons.Filled.Videocam, null) },
                )
                // Свап камеры — только при реально активной камере.
                if (camera && canSwitchCamera) {
                    // Shown only when camera and canSwitchCamera are both true; camera true with
                    // canSwitchCamera false hides it.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.call_action_switch_camera)) },
                        onClick = { expanded = false; onSwitchCamera() },
                        leadingIcon = { Icon(Icons.Filled.FlipCameraAndroid, null) },
                    )
                }
                // As in the round row, the label flips with sharing while the icon stays the same.
                DropdownMenuItem(
                    text = { Text(stringResource(if (sharing) R.string.call_action_stop_screen_share else R.string.call_action_start_screen_share)) },
                    onClick = { expanded = false; onScreen() },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.ScreenShare, null) },
                )
            }
            // Diagnostics appears in every mode, fullscreen or not.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.call_action_diagnostics)) },
                onClick = { expanded = false; onDiagnostics() },
                leadingIcon = { Icon(Icons.Filled.NetworkCheck, null) },
            )
            if (fullscreen) {
                // Leave is the last item, tinted with the error color; group chooses between the
                // leave and end labels, as on the red button.
                DropdownMenuItem(
                    text = { Text(stringResource(if (group) R.string.group_call_leave else R.string.call_action_end)) },
                    onClick = { expanded = false; onLeave() },
                    leadingIcon = { Icon(Icons.Filled.CallEnd, null, tint = MaterialTheme.colorScheme.error) },
                )
            }
        }
    }
}
