/*
 * Shows a sheet where the user picks a screen-share resolution and a content mode, then passes a
 * ScreenShareProfile built from both to onStart. Both choices are stored as saveable enum indices,
 * and each recomposition maps them back to enum entries. The summary line and the start button
 * build their profiles from the same current values, so the numbers shown match what is started.
 * Cancel and dismissing the sheet both call onDismiss.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ScreenShareQualityPicker(
    onDismiss: () -> Unit,
    onStart: (ScreenShareProfile) -> Unit
) {
    // Indices are saved rather than enum values. They start at the second quality entry and the
    // first mode entry, and they are only changed to forEachIndexed positions, which keeps them
    // valid for the entries lookups below.
    var qualityIndex by rememberSaveable { mutableIntStateOf(1) }
    var modeIndex by rememberSaveable { mutableIntStateOf(0) }
    val quality = ScreenShareQuality.entries[qualityIndex]
    val mode = ScreenShareMode.entries[modeIndex]
    // Both chip rows share this one color set, so a selected chip in either row gets the primary
    // fill with onPrimary text.
    val colors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = MaterialTheme.colorScheme.primary,
        selectedLabelColor = MaterialTheme.colorScheme.onPrimary
    )

    CallSheet(onDismiss) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            Text(stringResource(R.string.call_share_profile_title), style = MaterialTheme.typography.titleLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips follow enum declaration order, and tapping one stores its position.
                // The label is the height with a "p" suffix, so a height of 720 shows as "720p".
                ScreenShareQuality.entries.forEachIndexed { index, item ->
                    FilterChip(
                        selected = qualityIndex == index,
                        onClick = { qualityIndex = index },
                        label = { Text("${item.height}p") },
                        colors = colors,
                        interactionSource = rememberCallInteractionSource()
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenShareMode.entries.forEachIndexed { index, item ->
                    FilterChip(
                        selected = modeIndex == index,
                        onClick = { modeIndex = index },
                        label = { Text(stringResource(if (item == ScreenShareMode.Text) R.string.call_share_text else R.string.call_share_motion)) },
                        colors = colors,
                        interactionSource = rememberCallInteractionSource()
                    )
                }
            }
            // The frame rate comes from the profile that combines quality and mode. The bitrate is
            // divided by 1_000_000.0 to give a fractional value, so 2_500_000 is shown as 2.5.
            Text(stringResource(R.string.call_share_profile_summary, ScreenShareProfile(quality, mode).fps, quality.bitrate / 1_000_000.0))
            Button(
                onClick = { onStart(ScreenShareProfile(quality, mode)) },
                modifier = Modifier.fillMaxWidth(),
                interactionSource = rememberCallInteractionSource()
            ) { Text(stringResource(R.string.call_action_share_screen)) }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                interactionSource = rememberCallInteractionSource()
            ) { Text(stringResource(android.R.string.cancel)) }
        }
    }
}
