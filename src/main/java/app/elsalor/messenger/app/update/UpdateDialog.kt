/*
 * Renders an update prompt purely from an UpdateUiState snapshot, with callbacks for the two user
 * actions. The current phase decides the confirm label, whether the confirm button is enabled,
 * whether the dismiss button exists, whether the icon spins and which status block fades in below
 * the release notes. The mandatory flag closes every dismiss path in three places: a back handler,
 * a guarded dismiss lambda and the dialog window properties. Progress arrives as a percentage and
 * is eased into a 0..1 fraction for the bar.
 */
package app.elsalor.messenger.app.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorMotion

/**
 * Dialog for the update in [UpdateUiState.activeInfo]; renders nothing when
 * there is none. Shows the release date and notes, a progress bar while
 * downloading, a hint while awaiting install, and an error with a Retry
 * button after a failure.
 *
 * When [UpdateUiState.mandatory] is set, the dialog cannot be dismissed:
 * back press and outside taps are ignored and no dismiss button is shown.
 * The dismiss button is also hidden while a download is running.
 */
@Composable
public fun UpdateDialog(state: UpdateUiState, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Returning before any remember or animation call means no animation state survives while
    // there is no update; when an update reappears, icon spin and progress animation start fresh.
    val info = state.activeInfo ?: return
    val mandatory = state.mandatory
    if (mandatory) {
        // This handler sits in the caller's composition, so it catches back presses on the host
        // screen; back presses inside the dialog window are blocked separately through
        // DialogProperties below.
        BackHandler(enabled = true) {
            // Swallow the back press so a mandatory update stays on screen.
        }
    }

    // Downloading is the only phase that spins the icon, disables the confirm button and hides the
    // dismiss button.
    val spinning = state.phase == UpdatePhase.Downloading
    // The value is read inside the icon modifier, so only the icon follows each animation frame.
    val iconRotation = rememberDialogIconRotation(active = spinning)
    // The percentage is divided by 100 and eased over 300 ms, so a jump from 40 to 70 slides the
    // bar from 0.4 to 0.7 instead of snapping.
    val progressFraction = animateFloatAsState(
        targetValue = state.progress / 100f,
        animationSpec = tween(
            durationMillis = 300,
            easing = ElsalorMotion.Easing.standard
        ),
        label = "updateDialogProgress"
    )

    // Keyed on both inputs so the lambda is rebuilt when mandatory or onDismiss changes, rather
    // than keeping a stale copy of either.
    val safeDismiss: () -> Unit = remember(mandatory, onDismiss) {
        {
            // Ignored for mandatory releases.
            if (!mandatory) onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = safeDismiss,
        confirmButton = {
            val confirmLabel = if (state.phase == UpdatePhase.Failed) {
                // Retry and Update now both call the same onConfirm; only the label differs by
                // phase.
                stringResource(R.string.update_action_retry)
            } else {
                stringResource(R.string.update_action_update_now)
            }
            TextButton(
                onClick = onConfirm,
                enabled = !spinning
            ) { Text(confirmLabel) }
        },
        dismissButton = if (mandatory || spinning) {
            // Hiding the button does not block back or outside taps during a non-mandatory
            // download, which still go through safeDismiss.
            null
        } else {
            {
                // Calls onDismiss directly, which matches safeDismiss because this button only
                // exists when the update is not mandatory.
                TextButton(
                    onClick = onDismiss,
                    content = { Text(stringResource(R.string.update_action_later)) }
                )
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .rotate(iconRotation.value)
            )
        },
        title = {
            Text(stringResource(R.string.update_dialog_title, info.versionName))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Release metadata (date + notes), one line of notes per Text.
                if (info.releaseDate.isNotBlank()) {
                    // The release date is shown exactly as supplied, with no parsing or
                    // formatting.
                    Text(
                        info.releaseDate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (info.releaseNotes.isNotBlank()) {
                    // Each newline starts its own Text, so "Fixes\n\nSpeed" yields two lines,
                    // because the empty middle piece is skipped below.
                    for (noteLine in info.releaseNotes.split("\n")) {
                        if (noteLine.isBlank()) continue
                        Text(
                            noteLine,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }

                // Keyed on phase only, so progress updates within Downloading recompose in place
                // instead of fading the block out and back in.
                AnimatedContent(
                    targetState = state.phase,
                    transitionSpec = {
                        fadeIn(animationSpec = ElsalorMotion.standardSpec())
                            .togetherWith(fadeOut(animationSpec = ElsalorMotion.shortSpec()))
                    },
                    label = "updateDialogPhase"
                ) { phase ->
                    when (phase) {
                        UpdatePhase.Idle -> {
                            // A zero-height spacer gives the fade something to move to or from
                            // when the phase has nothing to show.
                            Spacer(Modifier.height(0.dp))
                        }

                        UpdatePhase.Downloading -> {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Small gap above the progress label.
                                Spacer(Modifier.height(4.dp))
                                // The label uses the raw percentage, while the bar uses the eased
                                // fraction, so the number can briefly run ahead of the bar.
                                Text(
                                    stringResource(
                                        R.string.update_progress_label,
                                        state.progress
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // The progress is passed as a lambda, so the indicator reads the
                                // animated value itself instead of it being read at this call.
                                LinearProgressIndicator(
                                    progress = { progressFraction.value },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.primary,
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                                )
                            }
                        }

                        UpdatePhase.AwaitingInstall -> {
                            // In this phase errorMessage carries an optional hint and is shown in
                            // the neutral variant colour, not the error colour.
                            val message = state.errorMessage
                            if (message != null) {
                                Text(
                                    message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            } else {
                                Spacer(Modifier.height(0.dp))
                            }
                        }

                        UpdatePhase.Failed -> {
                            // Falls back to the generic error string when no message was provided,
                            // so Failed always shows some text.
                            Text(
                                state.errorMessage
                                    ?: stringResource(R.string.update_generic_error),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        },
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surface,
        iconContentColor = MaterialTheme.colorScheme.primary,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        properties = DialogProperties(
            dismissOnBackPress = !mandatory,
            dismissOnClickOutside = !mandatory
        )
    )
}

/**
 * Spins the dialog icon through 360° while [active]; otherwise it stays at 0°.
 */
@Composable
private fun rememberDialogIconRotation(active: Boolean): State<Float> {
    // The transition keeps running even when inactive; the target below decides whether it moves.
    val transition = rememberInfiniteTransition(label = "updateDialogIconSpin")
    // When inactive, initial and target are both 0, so the value stays at 0 even though the repeat
    // never ends. When active, each 1400 ms cycle runs 0 to 360 and restarts at 0, which looks the
    // same as 360, so the spin appears seamless.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = if (active) 360f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1_400,
                easing = ElsalorMotion.Easing.standard
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "updateDialogIconSpinValue"
    )
}
