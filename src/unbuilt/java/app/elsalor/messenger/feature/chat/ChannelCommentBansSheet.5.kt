/*
 * Composable pieces and helpers for a sheet that bans users from commenting in a channel and lifts
 * existing bans. The caller owns every piece of state and passes it in as `MutableState`, so these
 * functions both read it and write it. `busy` disables every interactive row and button while it
 * is true. The duration options write the chosen `Int?` into `selectedDays`, and the ban list
 * writes the tapped entry into `selectedBan`. `resetAndOpen` clears all of the sheet's state
 * before it shows the sheet.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shows one radio row per option. A row counts as selected when its option equals
 * `selectedDays.value`, so choosing the "7" row stores 7 and choosing the permanent row stores
 * null.
 */
@Composable
internal fun ColumnScope.BanDurationOptions(
    selectedDays: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    // null means a permanent ban, -1 lets the user enter a custom number of days
    listOf(1, 7, 30, null, -1).forEach { days ->
        val label = when {
            days == null -> stringResource(R.string.group_manage_ban_forever)
            days == -1 -> stringResource(R.string.group_manage_ban_custom)
            else -> stringResource(R.string.group_manage_ban_days, days)
        }
        // The whole row is the selectable target with the radio role. The radio itself gets a null
        // `onClick`, so a tap is handled once by the row and the radio adds no separate click
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selectedDays.value == days,
                    enabled = !busy.value,
                    role = Role.RadioButton,
                    onClick = remember(selectedDays, days) {
                        { selectedDays.value = days }
                    },
                )
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, modifier = Modifier.weight(1f))
            RadioButton(
                selected = selectedDays.value == days,
                onClick = null,
                enabled = !busy.value,
            )
        }
    }
}

/**
 * Lists the current bans, each with a delete button. Pressing the button only records that ban in
 * `selectedBan`. This function neither removes the ban nor touches `bans`; whatever reads
 * `selectedBan` does that.
 */
@Composable
internal fun ColumnScope.ChannelCommentBanList(
    bans: MutableState<List<ChannelCommentBan>>,
    selectedBan: MutableState<ChannelCommentBan?>,
    busy: MutableState<Boolean>,
) {
    bans.value.forEach { ban ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar and the title both use the display name, or the username when the display
            // name is blank.
            ElsalorAvatar(
                text = ban.displayName.ifBlank { ban.username },
                imageUrl = ban.avatarUrl,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = ban.displayName.ifBlank { ban.username },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A caption for the reason appears only when the reason is non-null and not blank.
                ban.reason?.takeIf { it.isNotBlank() }?.let {
                    ManagementCaption(text = it)
                }
                // Falls back to the raw value when it is not a valid timestamp
                val durationText = ban.bannedUntil?.let { until ->
                    runCatching {
                        // The string is parsed as an offset timestamp, moved to the device's time
                        // zone and formatted in the locale's short style. When `bannedUntil` is
                        // null, the ban is shown with the same "forever" label as the permanent
                        // option.
                        OffsetDateTime.parse(until)
                            .atZoneSameInstant(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
                    }.getOrDefault(until)
                } ?: stringResource(R.string.group_manage_ban_forever)
                ManagementCaption(text = durationText)
            }
            // The click lambda is remembered per ban, so every row keeps a stable callback for its
            // own entry.
            IconButton(
                onClick = remember(ban) { { selectedBan.value = ban } },
                enabled = !busy.value,
            ) {
                Icon(
                    imageVector = ElsalorIcons.StatusDeleting,
                    contentDescription = stringResource(R.string.group_manage_unban_member),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Keeps at most the first 10 characters of the input. For example, a 14-character paste stores
 * only its first 10 characters, while shorter input is stored unchanged.
 */
private fun MutableState<String>.onNoteChanged(note: String) {
    value = note.take(10)
}

/**
 * Clears all of the sheet's state through `resetState` before opening it, so the sheet never shows
 * a selection, note or result left over from an earlier session.
 */
private fun resetAndOpen(
    sheetDays: MutableState<Int?>,
    sheetNote: MutableState<String>,
    sheetBan: MutableState<String>,
    sheetBusy: MutableState<Boolean>,
    sheetAlias: MutableState<String>,
    sheetSelectedId: MutableState<String?>,
    sheetBannedIds: MutableState<List<String>>,
    sheetCandidateResults: MutableState<List<ChannelCommentTargetCandidate>>,
    sheetBans: MutableState<List<ChannelCommentBan>>,
    sheetSelectedBan: MutableState<ChannelCommentBan?>,
    sheetOpen: MutableState<Boolean>,
) {
    resetState(
        sheetDays,
        sheetNote,
        sheetBan,
        sheetBusy,
        sheetAlias,
        sheetSelectedId,
        sheetBannedIds,
        sheetCandidateResults,
        sheetBans,
        sheetSelectedBan,
    )
    // Opening comes last so the sheet first appears with state that has already been reset.
    sheetOpen.value = true
}
