/*
 * Renders the call-history screen as a stateless composable: the caller supplies the UI state,
 * active filter, search text and group chats, and every user action goes back out through a
 * callback parameter. The only state kept here is three flags saying whether the overflow menu,
 * the clear-history confirmation dialog and the group picker sheet are open. The body switches on
 * the UI state to show a loading pane, an empty pane under a start-group-call card, or a lazy list
 * of CallLogItem rows under the same card. The card opens GroupPickerSheet, which filters the
 * chats by its own search text and hands the chosen chat and call type to onStartGroupCall.
 * CallLogItem builds each row's label, colours and icons from the entry's fields, and
 * CallActionButton draws the round call buttons used both in those rows and in the picker.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.PhoneMissed
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTextFieldStyle
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryFilter
import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryUiState

/**
 * Data comes in only through parameters, and each action is reported through a callback; every
 * callback defaults to a no-op, so callers may leave out the ones they don't need. When
 * linkActions is non-null, it is drawn inside the overflow menu above the clear item and receives
 * a function that closes the menu.
 */
@Composable
fun CallHistoryScreen(
    uiState: CallHistoryUiState,
    activeFilter: CallHistoryFilter,
    searchQuery: String,
    groupChats: List<GroupChatInfo>,
    modifier: Modifier = Modifier,
    onSearchChange: (String) -> Unit = {},
    onFilterChange: (CallHistoryFilter) -> Unit = {},
    onStartGroupCall: (chatId: String, type: CallLogType) -> Unit = { _, _ -> },
    onCallBack: (CallLogEntry) -> Unit = {},
    onDeleteEntry: (String) -> Unit = {},
    onClearHistory: () -> Unit = {},
    linkActions: (@Composable (dismissMenu: () -> Unit) -> Unit)? = null,
) {
    val spacing = ElsalorSpacing
    // These flags are held with remember rather than rememberSaveable, so they are not kept across
    // a configuration change, and the caller cannot read or set them.
    var showClearDialog by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showGroupPicker by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background),
    ) {
        ElsalorTopBar(
            title = stringResource(R.string.call_history_title),
            actions = {
                Box {
                    // The DropdownMenu anchors to the enclosing Box, which is why the button and
                    // the menu share it.
                    IconButton(onClick = { showMenu = true }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = stringResource(R.string.call_history_more_options),
                        )
                    }
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                    ) {
                        // Extra actions from the caller, handed a callback that closes the menu.
                        linkActions?.invoke { showMenu = false }
                        // This item does not clear anything itself: it closes the menu and raises
                        // the confirmation dialog, and onClearHistory runs only from that dialog's
                        // confirm button.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.call_history_clear)) },
                            onClick = {
                                showMenu = false
                                showClearDialog = true
                            },
                        )
                    }
                }
            },
        )

        // Search bar
        ElsalorTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = spacing.md,
                    end = spacing.md,
                    bottom = spacing.xs,
                ),
            placeholder = stringResource(R.string.call_history_search_placeholder),
            style = ElsalorTextFieldStyle.Search,
        )

        // Filter chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.md, vertical = spacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            // Selection mirrors activeFilter as passed in, and a click only reports the new
            // filter, so the highlighted chip changes only once the caller passes that filter
            // back. Clicking the chip that is already selected reports the same filter again.
            FilterChip(
                selected = activeFilter == CallHistoryFilter.All,
                onClick = { onFilterChange(CallHistoryFilter.All) },
                label = { Text(stringResource(R.string.call_history_filter_all)) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
            // When selected, the Missed chip takes the error colours, the same colour CallLogItem
            // uses for missed rows.
            FilterChip(
                selected = activeFilter == CallHistoryFilter.Missed,
                onClick = { onFilterChange(CallHistoryFilter.Missed) },
                label = { Text(stringResource(R.string.call_history_filter_missed)) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.error,
                    selectedLabelColor = MaterialTheme.colorScheme.onError,
                ),
            )
        }

        // Only Content and Empty carry a sync-failure flag, and every other state counts as not
        // failed, so the banner never appears while loading.
        val syncFailed = when (uiState) {
            is CallHistoryUiState.Content -> uiState.syncFailed
            is CallHistoryUiState.Empty -> uiState.syncFailed
            else -> false
        }
        // The banner sits above the content rather than replacing it, so cached entries or the
        // empty pane still show below it.
        if (syncFailed) {
            Text(
                text = stringResource(R.string.call_history_sync_failed),
                modifier = Modifier.padding(16.dp),
            )
        }

        // Content
        when (uiState) {
            is CallHistoryUiState.Loading -> {
                // In the loading state the pane fills the remaining space in loading mode, and no
                // group-call card is shown.
                ElsalorStatePane(title = "", message = "", loading = true, modifier = Modifier.fillMaxSize())
            }
            is CallHistoryUiState.Empty -> {
                // Even with no history, the card stays above the empty pane, so a group call can
                // still be started from this state.
                StartGroupCallCard(
                    onClick = { showGroupPicker = true },
                    modifier = Modifier.padding(horizontal = spacing.md),
                )
                // The state carries resource ids, not text; they are resolved here so the text
                // follows the current locale.
                ElsalorStatePane(
                    title = stringResource(uiState.titleRes),
                    message = stringResource(uiState.messageRes),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            is CallHistoryUiState.Content -> {
                // The card and the section header scroll with the entries, because they are items
                // in the same list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    contentPadding = PaddingValues(bottom = spacing.lg),
                ) {
                    // Fixed keys for the card and the header. Compose requires keys to be unique
                    // within a lazy list, so no entry id may equal either of these two keys, and
                    // entry ids must differ from each other.
                    item(key = "__group_call_cta__") {
                        StartGroupCallCard(
                            onClick = { showGroupPicker = true },
                            modifier = Modifier.padding(horizontal = spacing.md, vertical = spacing.xs),
                        )
                    }
                    item(key = "__section_recent__") {
                        Text(
                            text = stringResource(R.string.call_history_section_recent),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = spacing.md, vertical = spacing.xs),
                        )
                    }
                    // Tapping the row and tapping its trailing button both call onCallBack with
                    // the entry. A long press passes only the entry id to onDeleteEntry, and
                    // deletion is left entirely to that callback.
                    items(uiState.entries, key = { it.id }) { entry ->
                        CallLogItem(
                            entry = entry,
                            onCallBack = { onCallBack(entry) },
                            modifier = Modifier.combinedClickable(
                                onClick = { onCallBack(entry) },
                                onLongClick = { onDeleteEntry(entry.id) },
                            ),
                        )
                    }
                }
            }
        }
    }

    // Clear history confirmation dialog
    if (showClearDialog) {
        // Tapping outside, pressing back or choosing Cancel only hides the dialog. Confirm hides
        // it first and then calls onClearHistory.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        onClearHistory()
                    },
                ) {
                    Text(stringResource(R.string.call_history_clear_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text(stringResource(R.string.call_history_cancel))
                }
            },
            title = { Text(stringResource(R.string.call_history_clear_title)) },
            text = { Text(stringResource(R.string.call_history_clear_message)) },
        )
    }

    // The sheet is composed only while the flag is set. The flag is cleared before
    // onStartGroupCall runs, so the sheet closes whatever the callback does. The picker's search
    // text lives inside the sheet, so it is lost each time the sheet closes.
    if (showGroupPicker) {
        GroupPickerSheet(
            groupChats = groupChats,
            onSelect = { chatId, type ->
                showGroupPicker = false
                onStartGroupCall(chatId, type)
            },
            onDismiss = { showGroupPicker = false },
        )
    }
}

/**
 * Card at the top of the call history that opens the group picker to start
 * a new group call in one of the user's group chats.
 */
@Composable
private fun StartGroupCallCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = ElsalorSpacing
    // Clip comes before background and clickable so that both the fill and the ripple follow the
    // rounded corners. Padding comes after clickable, so the padded area is part of the tap
    // target.
    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circular accent badge around the icon.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // This icon and the trailing arrow are decorative and have no content description; the
            // two texts carry the meaning for accessibility.
            Icon(
                imageVector = Icons.Default.GroupAdd,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // The weight makes the text column take the width left over by the badge and the arrow,
        // which pushes the arrow to the trailing edge.
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.call_history_start_group_call),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.call_history_start_group_call_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws one history row: avatar, name, a meta line with a direction icon, and a call-back button
 * whose icon follows callType. The caller's modifier is applied first on the Row, so a click
 * handler passed in covers the whole row, padding included.
 */
@Composable
fun CallLogItem(
    entry: CallLogEntry,
    onCallBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = ElsalorSpacing
    // Colour follows entry.missed, while the wording below follows outcome, so the two are chosen
    // separately. For example, a row with missed set but a different outcome string is red yet
    // keeps the plain direction label.
    val titleColor = if (entry.missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    val iconColor = if (entry.missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant

    // See directionIcon: only missed incoming calls get the missed-call glyph.
    val directionIcon = directionIcon(entry.direction, entry.missed)
    // The label is chosen in order of precedence: answeredElsewhere wins over everything, then an
    // exact, case-sensitive match on outcome, then the direction. For example, outcome "missed"
    // reads as missed on an incoming call and as unanswered on an outgoing or group call, and any
    // unlisted outcome falls through to the direction label.
    val directionText = if (entry.answeredElsewhere) {
        stringResource(R.string.call_history_answered_elsewhere)
    } else when (entry.outcome) {
        "missed" -> stringResource(
            if (entry.direction == CallLogDirection.Incoming) R.string.call_history_missed
            else R.string.call_history_unanswered,
        )
        "rejected" -> stringResource(R.string.call_history_rejected)
        "cancelled" -> stringResource(R.string.call_history_cancelled)
        else -> when (entry.direction) {
            // This inner when has no else, so adding a CallLogDirection value will not compile
            // until it is given a label here. directionIcon, by contrast, would quietly show the
            // group icon for it.
            CallLogDirection.Incoming -> stringResource(R.string.call_history_direction_incoming)
            CallLogDirection.Outgoing -> stringResource(R.string.call_history_direction_outgoing)
            CallLogDirection.Group    -> stringResource(R.string.call_history_direction_group)
        }
    }

    // Calls known only to this device get a local marker.
    val directionWithLocality = if (entry.localOnly) {
        "$directionText · ${stringResource(R.string.call_history_local)}"
    } else {
        directionText
    }
    // Copying the property into a local val lets the null check smart-cast it, which a property
    // declared in another module would not allow.
    val duration = entry.durationLabel
    // Two format strings are used: three arguments when a duration exists, and two when it does
    // not. The timestamp is inserted as given, with no formatting here.
    val metaText = if (duration != null) {
        stringResource(
            R.string.call_history_meta_format_with_duration,
            directionWithLocality,
            entry.timestamp,
            duration,
        )
    } else {
        stringResource(
            R.string.call_history_meta_format,
            directionWithLocality,
            entry.timestamp,
        )
    }

    // The minimum height of 64 dp matches GroupPickerItem, so rows in the history and in the
    // picker line up at the same size.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = spacing.md, vertical = spacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ElsalorAvatar(
            name = entry.name,
            size = ElsalorAvatarSize.Medium,
            imageUrl = entry.avatarUrl,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            // maxLines = 1 keeps the name on a single line, and with Text's default overflow a
            // long name is clipped rather than wrapped.
            Text(
                text = entry.name,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                color = titleColor,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    imageVector = directionIcon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = iconColor,
                )
                Text(
                    text = metaText,
                    style = MaterialTheme.typography.bodySmall,
                    color = iconColor,
                    maxLines = 1,
                )
            }
        }

        // The icon is chosen by call type only: video entries show a camera, and all others show a
        // phone. The description is the same for both.
        CallActionButton(
            icon = if (entry.callType == CallLogType.Video) Icons.Default.Videocam else Icons.Default.Call,
            contentDescription = stringResource(R.string.call_history_call_back),
            onClick = onCallBack,
        )
    }
}

/**
 * The branches are checked from the top down, so the missed-incoming case must stay above the
 * plain incoming case or it would never match. A missed outgoing call keeps the outgoing arrow,
 * and Group or any other direction gets the group icon.
 */
private fun directionIcon(direction: CallLogDirection, missed: Boolean): ImageVector {
    return when {
        missed && direction == CallLogDirection.Incoming -> Icons.AutoMirrored.Filled.PhoneMissed
        direction == CallLogDirection.Incoming           -> Icons.AutoMirrored.Filled.CallReceived
        direction == CallLogDirection.Outgoing           -> Icons.AutoMirrored.Filled.CallMade
        else                                             -> Icons.Default.Group
    }
}

/**
 * "Start group call" group picker: a modal sheet listing the user's group
 * chats, filtered by a search field, with an audio- and a video-call button
 * per row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupPickerSheet(
    groupChats: List<GroupChatInfo>,
    onSelect: (chatId: String, type: CallLogType) -> Unit,
    onDismiss: () -> Unit,
) {
    // Open fully expanded, skipping the half-height state.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    val spacing = ElsalorSpacing
    // The search text belongs to the sheet alone and is never reported to the caller.
    var query by remember { mutableStateOf("") }
    // The filter is recomputed only when the list or the query changes. A blank query, including
    // one of spaces only, shows every group. Otherwise a name must contain the query, ignoring
    // case, and the query is not trimmed: "  team" matches only names that contain those leading
    // spaces.
    val filtered = remember(groupChats, query) {
        if (query.isBlank()) groupChats
        else groupChats.filter { it.name.contains(query, ignoreCase = true) }
    }

    // Swiping down and tapping the scrim both call onDismiss, the same handler as the close button
    // below.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = spacing.md),
        ) {
            // Header: title, subtitle and close button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = spacing.md,
                        top = spacing.xs,
                        end = spacing.xs,
                        bottom = spacing.sm,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.call_group_picker_title),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.call_group_picker_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The close icon has no content description, so assistive technologies announce it
                // without a label.
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                    )
                }
            }

            ElsalorTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.md, vertical = spacing.xxs),
                placeholder = stringResource(R.string.call_group_picker_search),
                style = ElsalorTextFieldStyle.Search,
            )

            // hasQuery picks the message: any non-blank search with no matches shows the
            // no-results text, even if the user has no groups at all. A blank search over an empty
            // list shows the no-groups text.
            if (filtered.isEmpty()) {
                GroupPickerEmptyState(
                    hasQuery = query.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp)
                        .padding(spacing.lg),
                )
            } else {
                Text(
                    text = stringResource(R.string.call_group_picker_section_groups),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(
                        start = spacing.md,
                        top = spacing.sm,
                        end = spacing.md,
                        bottom = spacing.xxs,
                    ),
                )
                // The height cap keeps a long list scrolling inside the sheet instead of growing
                // the sheet past 440 dp.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 440.dp),
                ) {
                    // Groups are keyed by id, so two chats with the same id would break the list.
                    // Each row reports its id together with Audio or Video through onSelect.
                    items(filtered, key = { it.id }) { group ->
                        GroupPickerItem(
                            group = group,
                            onAudioCall = { onSelect(group.id, CallLogType.Audio) },
                            onVideoCall = { onSelect(group.id, CallLogType.Video) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centred placeholder for the picker: an icon badge, a fixed title, and a message that depends on
 * whether a search is active.
 */
@Composable
private fun GroupPickerEmptyState(hasQuery: Boolean, modifier: Modifier = Modifier) {
    val spacing = ElsalorSpacing
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spacing.sm, Alignment.CenterVertically),
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Forum,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = stringResource(R.string.call_group_picker_empty),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // With a search active, the message is about no matches; otherwise it says there are no
        // groups.
        Text(
            text = stringResource(
                if (hasQuery) R.string.call_group_picker_empty_search
                else R.string.call_group_picker_empty_message,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One picker row: avatar, a name that fills the free width, and separate audio and video buttons.
 * The row itself is not clickable, so a call starts only from one of the two buttons.
 */
@Composable
fun GroupPickerItem(
    group: GroupChatInfo,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = ElsalorSpacing
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = spacing.md, vertical = spacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ElsalorAvatar(
            name = group.name,
            size = ElsalorAvatarSize.Medium,
            imageUrl = group.avatarUrl,
        )
        Text(
            text = group.name,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        CallActionButton(
            icon = Icons.Default.Call,
            contentDescription = stringResource(R.string.call_group_picker_audio_call),
            onClick = onAudioCall,
        )
        CallActionButton(
            icon = Icons.Default.Videocam,
            contentDescription = stringResource(R.string.call_group_picker_video_call),
            onClick = onVideoCall,
        )
    }
}

/**
 * Round 40 dp button used for every call action on this screen. Clip comes before background and
 * clickable, so both the fill and the ripple stay circular. The icon's contentDescription is the
 * only accessible label the button has.
 */
@Composable
private fun CallActionButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}
