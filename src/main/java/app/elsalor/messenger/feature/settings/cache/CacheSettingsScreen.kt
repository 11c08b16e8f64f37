/*
 * Renders the media cache settings screen in Compose: a top bar over a loading pane, an error pane
 * or the full content, picked from CacheSettingsUiState. No cache data or settings are kept here;
 * every change (clearing, size and age limits, the two switches, kind selection) goes up through
 * callbacks, and the only local state is whether the clear-all confirmation dialog is open. In the
 * content, one slice list built in MediaKind.entries order feeds both the pie chart and the
 * segmented bar, and a tapped slice is mapped back to its kind by that shared index. The selected
 * kind filters the legend, and the busy flag disables the controls while set.
 */
package app.elsalor.messenger.feature.settings.cache

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.format.formatBytes
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorPieChart
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.component.PieSlice
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme
import app.elsalor.messenger.core.designsystem.theme.moss500
import app.elsalor.messenger.core.designsystem.theme.semanticError
import app.elsalor.messenger.core.designsystem.theme.semanticSuccess
import app.elsalor.messenger.core.designsystem.theme.semanticWarning
import app.elsalor.messenger.core.mediacache.CacheCategoryStats
import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.R
import app.elsalor.messenger.feature.settings.SettingsSectionLabel
import app.elsalor.messenger.feature.settings.SettingsTileCard
import app.elsalor.messenger.feature.settings.SettingsTileDivider
import app.elsalor.messenger.feature.settings.SettingsTileRow
import kotlin.math.roundToInt

/**
 * Экран управления кэшем медиа.
 *
 * Использует [ElsalorPieChart] для визуализации распределения кэша по типам
 * и дополнительные UI элементы (секции настроек, списки типов медиа).
 */
@Composable
fun CacheSettingsScreen(
    state: CacheSettingsUiState,
    onClearAll: () -> Unit,
    onClearKind: (MediaKind) -> Unit,
    onChangeMaxSize: (Long) -> Unit,
    onToggleWifiOnly: (Boolean) -> Unit,
    onToggleAutoClean: (Boolean) -> Unit,
    onChangeMaxAge: (Int?) -> Unit,
    onSelectKind: (MediaKind?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local flag for the confirmation dialog; the content's clear-all button only sets it, so the
    // caller's onClearAll runs solely from the dialog's confirm button.
    var showClearDialog by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        ElsalorTopBar(
            title = stringResource(R.string.cache_title),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                    )
                }
            },
        )

        // Exhaustive switch over the state; only Content receives the callbacks, so loading and
        // error panes offer nothing but the back button in the top bar.
        when (state) {
            CacheSettingsUiState.Loading -> ElsalorStatePane(
                title = stringResource(R.string.cache_loading_title),
                message = stringResource(R.string.cache_loading_message),
                loading = true,
            )

            is CacheSettingsUiState.Error -> ElsalorStatePane(
                title = state.title,
                message = state.message,
            )

            is CacheSettingsUiState.Content -> CacheSettingsContent(
                content = state,
                onClearAll = { showClearDialog = true },
                onClearKind = onClearKind,
                onChangeMaxSize = onChangeMaxSize,
                onToggleWifiOnly = onToggleWifiOnly,
                onToggleAutoClean = onToggleAutoClean,
                onChangeMaxAge = onChangeMaxAge,
                onSelectKind = onSelectKind,
            )
        }
    }

    // Диалог подтверждения очистки
    if (showClearDialog) {
        // Placed outside the Column so it is independent of which state branch is showing; confirm
        // hides the dialog before calling onClearAll, while dismiss and outside taps only hide it.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        onClearAll()
                    },
                ) {
                    Text(stringResource(R.string.cache_clear_dialog_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text(stringResource(R.string.cache_clear_dialog_dismiss))
                }
            },
            title = { Text(stringResource(R.string.cache_clear_dialog_title)) },
            text = { Text(stringResource(R.string.cache_clear_dialog_message)) },
            shape = RoundedCornerShape(18.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * Builds the scrollable content: chart, totals, per-kind legend, clear-all button and the settings
 * card, all driven by one Content snapshot and its selectedKind.
 */
@Composable
private fun CacheSettingsContent(
    content: CacheSettingsUiState.Content,
    onClearAll: () -> Unit,
    onClearKind: (MediaKind) -> Unit,
    onChangeMaxSize: (Long) -> Unit,
    onToggleWifiOnly: (Boolean) -> Unit,
    onToggleAutoClean: (Boolean) -> Unit,
    onChangeMaxAge: (Int?) -> Unit,
    onSelectKind: (MediaKind?) -> Unit,
) {
    val stats = content.stats
    val selected = content.selectedKind
    // Labels are resolved once per composition and indexed in the same MediaKind.entries order as
    // the slices, which is what lets a slice label be turned back into a kind.
    val sliceLabels = MediaKind.entries.map { kind -> cacheDisplayName(kind) }
    // Every kind gets a slice, even one missing from byKind, which then has value 0; the chart and
    // bar receive the same list.
    val slices = MediaKind.entries.mapIndexed { index, kind ->
        PieSlice(
            label = sliceLabels[index],
            value = stats.byKind[kind]?.bytes ?: 0L,
            color = cacheColor(kind),
        )
    }
    // Splits the formatted total at the first space only: a text such as "12 MB" gives "12" for
    // the center and "MB" for the label, and a text without a space leaves the label empty.
    val sizeParts = formatBytes(stats.totalBytes).split(" ", limit = 2)
    val centerValue = sizeParts[0]
    val centerLabel = sizeParts.getOrElse(1) { "" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Pie chart через ElsalorPieChart из дизайн-системы
        item {
            // On a slice tap the label is looked up in sliceLabels; indexOf returns the first
            // match, so this mapping relies on the kind names being distinct. Tapping the selected
            // kind, or a label not found (index -1, kind null), sends null and clears the
            // selection; any other tap selects that kind.
            ElsalorPieChart(
                slices = slices,
                centerValue = centerValue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                interactive = true,
                centerLabel = centerLabel,
                onSliceClick = { slice ->
                    // Повторное нажатие на выбранный сектор снимает выбор
                    val index = sliceLabels.indexOf(slice.label)
                    val tappedKind = if (index >= 0) MediaKind.entries[index] else null
                    onSelectKind(if (selected != tappedKind) tappedKind else null)
                },
            )
        }

        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = stringResource(R.string.cache_storage_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The file count is passed twice: once to pick the plural form and once as the
                // format argument shown in the text.
                Text(
                    text = pluralStringResource(
                        R.plurals.cache_files_in_cache,
                        stats.totalFiles,
                        stats.totalFiles,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Reuses the chart's slices so the bar's proportions match the pie; it draws
                // nothing when the total is zero.
                CacheSegmentedBar(
                    slices = slices,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item {
            Spacer(modifier = Modifier.height(8.dp))
            SettingsTileCard {
                // The "show all" button appears only while a kind is selected and resets the
                // filter by sending null.
                if (selected != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 8.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = { onSelectKind(null) }) {
                            Text(stringResource(R.string.cache_show_all))
                        }
                    }
                }

                // With no selection all kinds are listed; with one selected only that row remains,
                // so the card shrinks to a single row.
                val visibleKinds = MediaKind.entries.filter { kind ->
                    selected == null || kind == selected
                }
                // Dividers go only between rows (index above 0), never above the first one.
                visibleKinds.forEachIndexed { index, kind ->
                    if (index > 0) {
                        SettingsTileDivider(start = 56.dp)
                    }
                    // A kind absent from the stats map is shown as zero bytes and zero files,
                    // which also disables its clear button.
                    val kindStats = stats.byKind[kind] ?: CacheCategoryStats(0L, 0)
                    // Each row receives the overall totalBytes for its percentage, and its tap
                    // toggles the same way as a chart tap: tapping the selected kind clears the
                    // filter.
                    CacheLegendRow(
                        kind = kind,
                        stats = kindStats,
                        totalBytes = stats.totalBytes,
                        isSelected = selected == kind,
                        enabled = !content.busy,
                        onSelect = { onSelectKind(if (selected == kind) null else kind) },
                        onClear = { onClearKind(kind) },
                    )
                }
            }
        }

        item {
            Spacer(modifier = Modifier.height(4.dp))
            // Enabled only when not busy and at least one file is cached; the click opens the
            // confirmation dialog instead of clearing directly.
            ElsalorButton(
                text = stringResource(R.string.cache_clear_with_size, formatBytes(stats.totalBytes)),
                onClick = onClearAll,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                variant = ElsalorButtonVariant.Destructive,
                size = ElsalorButtonSize.Large,
                icon = Icons.Default.Delete,
                enabled = !content.busy && stats.totalFiles > 0,
            )
        }

        item {
            SettingsSectionLabel(text = stringResource(R.string.cache_section_settings))
            SettingsTileCard {
                // The settings card's controls all take enabled = !busy, so while an operation
                // runs, none of the limits or switches can be changed.
                CacheSizeSelector(
                    selectedBytes = content.config.maxBytes,
                    enabled = !content.busy,
                    onChange = onChangeMaxSize,
                )
                SettingsTileDivider(start = 16.dp)
                // Both switches show the config value as is and hand the new checked value
                // straight to the caller, so they only move after the caller updates the state.
                SettingsTileRow(
                    title = stringResource(R.string.cache_wifi_only),
                    trailing = {
                        Switch(
                            checked = content.config.cacheOnlyOnWifi,
                            onCheckedChange = onToggleWifiOnly,
                            enabled = !content.busy,
                        )
                    },
                )
                SettingsTileDivider(start = 16.dp)
                SettingsTileRow(
                    title = stringResource(R.string.cache_auto_clean),
                    trailing = {
                        Switch(
                            checked = content.config.autoCleanOnLowSpace,
                            onCheckedChange = onToggleAutoClean,
                            enabled = !content.busy,
                        )
                    },
                )
                SettingsTileDivider(start = 16.dp)
                // Age limit chips; selectedDays is nullable and passed through without change.
                CacheAgeSelector(
                    selectedDays = content.config.maxAgeDays,
                    enabled = !content.busy,
                    onChange = onChangeMaxAge,
                )
            }
        }
    }
}

/**
 * One legend row: color dot, name with its share in percent, size in bytes and a per-kind clear
 * button; the whole row is clickable for selection while enabled.
 */
@Composable
private fun CacheLegendRow(
    kind: MediaKind,
    stats: CacheCategoryStats,
    totalBytes: Long,
    isSelected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onClear: () -> Unit,
) {
    // Share rounded to a whole percent, e.g. 1 MB of 3 MB gives 33.33 and then 33. A zero total
    // returns 0, since the float division would give NaN, and roundToInt throws on NaN. Rounded
    // shares need not add to 100: three equal kinds show 33% each, 99% in all.
    val ratioPct = if (totalBytes > 0L) {
        (stats.bytes.toFloat() / totalBytes.toFloat() * 100f).roundToInt()
    } else {
        0
    }

    // The selected row gets a 30% alpha primaryContainer background; the background is applied
    // before clickable and padding, so it fills the whole row including the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) {
                    Modifier.background(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                    )
                } else {
                    Modifier
                },
            )
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circle filled with the kind's color from cacheColor, the same color used for its pie
        // slice and bar segment.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(cacheColor(kind)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(16.dp),
            )
        }
        // Two spaces separate the name from the percentage; the weight lets this text take the
        // free width, pushing size and delete button to the end.
        Text(
            text = "${cacheDisplayName(kind)}  $ratioPct%",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = formatBytes(stats.bytes),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // Clearing needs both the enabled flag and a nonzero file count; the delete icon's
        // description joins the clear text and the kind name with a space.
        IconButton(onClick = onClear, enabled = enabled && stats.count > 0) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cache_clear) + " " + cacheDisplayName(kind))
        }
    }
}

/**
 * Thin horizontal bar whose segments are sized in proportion to each slice's value.
 */
@Composable
private fun CacheSegmentedBar(
    slices: List<PieSlice>,
    modifier: Modifier = Modifier,
) {
    // Sums slice values; with a zero or negative total the function returns before any layout, so
    // no empty bar is drawn.
    val total = slices.sumOf { it.value }
    if (total <= 0L) return

    Row(
        modifier = modifier
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp)),
    ) {
        // Zero-valued slices are dropped because Compose rejects a weight of zero; widths follow
        // the values, so 3 MB of images and 1 MB of video give segments of 75% and 25%.
        slices.filter { it.value > 0L }.forEach { slice ->
            Box(
                modifier = Modifier
                    .weight(slice.value.toFloat())
                    .fillMaxHeight()
                    .background(slice.color),
            )
        }
    }
}

/**
 * Max size chips, one per CacheSizeOption; a chip is marked selected only when its bytes equal the
 * config value exactly, so a value matching no option highlights none.
 */
@Composable
private fun CacheSizeSelector(
    selectedBytes: Long,
    enabled: Boolean,
    onChange: (Long) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.cache_max_size),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        FlowRowChips {
            // Each click sends the option's byte value, even for the chip already selected.
            CacheSizeOption.entries.forEach { option ->
                FilterChip(
                    selected = selectedBytes == option.bytes,
                    onClick = { onChange(option.bytes) },
                    label = { Text(stringResource(option.labelRes), style = MaterialTheme.typography.labelLarge) },
                    enabled = enabled,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                )
            }
        }
    }
}

/**
 * Max age chips built like the size selector; selectedDays of null highlights an option only if
 * that option's days is also null.
 */
@Composable
private fun CacheAgeSelector(
    selectedDays: Int?,
    enabled: Boolean,
    onChange: (Int?) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.cache_max_age),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        FlowRowChips {
            // Each click forwards option.days unchanged, so the caller receives the option's
            // value, null included.
            CacheAgeOption.entries.forEach { option ->
                FilterChip(
                    selected = selectedDays == option.days,
                    onClick = { onChange(option.days) },
                    label = { Text(stringResource(option.labelRes), style = MaterialTheme.typography.labelLarge) },
                    enabled = enabled,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                )
            }
        }
    }
}

/**
 * Wraps chips onto new lines when they exceed the width, with 8 dp gaps both ways; FlowRow needs
 * the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowChips(
    content: @Composable () -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

/**
 * Color per kind, mixing theme colors with fixed design-system colors; as an exhaustive when over
 * the enum, a new MediaKind fails to compile until it gets a branch here and in cacheDisplayName.
 */
@Composable
private fun cacheColor(kind: MediaKind): Color {
    val colors = MaterialTheme.colorScheme
    return when (kind) {
        MediaKind.Image -> colors.primary
        MediaKind.Video -> semanticWarning
        MediaKind.Audio -> moss500
        MediaKind.Voice -> colors.secondary
        MediaKind.Sticker -> colors.tertiary
        MediaKind.Document -> semanticSuccess
        MediaKind.Other -> semanticError
    }
}

/**
 * Localized kind name, used for pie labels, legend text and the delete icon's description;
 * composable because stringResource needs composition.
 */
@Composable
private fun cacheDisplayName(kind: MediaKind): String = when (kind) {
    MediaKind.Image -> stringResource(R.string.cache_kind_image)
    MediaKind.Video -> stringResource(R.string.cache_kind_video)
    MediaKind.Audio -> stringResource(R.string.cache_kind_audio)
    MediaKind.Voice -> stringResource(R.string.cache_kind_voice)
    MediaKind.Sticker -> stringResource(R.string.cache_kind_sticker)
    MediaKind.Document -> stringResource(R.string.cache_kind_document)
    MediaKind.Other -> stringResource(R.string.cache_kind_other)
}

/**
 * Preview in the app theme showing only the Loading state, with no-op callbacks.
 */
@Preview
@Composable
private fun CacheSettingsScreenPreview() {
    ElsalorTheme {
        CacheSettingsScreen(
            state = CacheSettingsUiState.Loading,
            onClearAll = {},
            onClearKind = {},
            onChangeMaxSize = {},
            onToggleWifiOnly = {},
            onToggleAutoClean = {},
            onChangeMaxAge = {},
            onSelectKind = {},
            onBack = {},
        )
    }
}
