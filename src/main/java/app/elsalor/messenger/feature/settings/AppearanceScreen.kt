/*
 * Builds the appearance settings screen. Theme, accent and text size are read once from
 * AppearancePreferences into local state. Each tap writes the choice to both that state and the
 * stored preference, then calls onChanged. The chat background and accessibility controls keep no
 * local copy: they render from DeviceAppearance.observe() and write straight to DeviceAppearance,
 * so they show whatever that object reports. Picking a photo replaces the whole screen with
 * PhotoCropScreen until the crop is installed or cancelled. The two top-level lists supply the
 * theme tiles and the chat-colour pills, in display order.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import app.elsalor.messenger.core.designsystem.theme.DeviceAppearance
import app.elsalor.messenger.core.designsystem.theme.ElsalorAccent

/** The theme tiles, in the order of AppearanceThemeMode; Sepia and Night get their own paper and ink. */
internal val AppearanceThemeOptions = listOf(
    AppearanceThemeOption("System", R.string.appearance_theme_system, Color(0xFFFFFFFF), Color(0xFFEEF1F5), Color(0xFF111827), Color(0xFF6B7280), isSplit = true),
    AppearanceThemeOption("Light", R.string.appearance_theme_light, Color(0xFFFFFFFF), Color(0xFFEEF1F5), Color(0xFF111827), Color(0xFF6B7280)),
    AppearanceThemeOption("Dark", R.string.appearance_theme_dark, Color(0xFF111827), Color(0xFF1F2937), Color(0xFFF9FAFB), Color(0xFF9CA3AF)),
    AppearanceThemeOption("Night", R.string.appearance_theme_night, Color(0xFF000000), Color(0xFF16181D), Color(0xFFE5E7EB), Color(0xFF8B95A5)),
    AppearanceThemeOption("Sepia", R.string.appearance_theme_sepia, Color(0xFFF4ECD8), Color(0xFFE8DCC0), Color(0xFF3B2F1E), Color(0xFF7A6A52)),
)

/** Chat colours offered for the device background, as packed ARGB. */
internal val ChatColorOptions = listOf(
    R.string.visual_blue to 0xFFDCE8F7L,
    R.string.visual_mint to 0xFFDDF3E8L,
    R.string.visual_lilac to 0xFFE9E1F7L,
    R.string.visual_sand to 0xFFF3E9D7L,
    R.string.visual_graphite to 0xFF2B3038L,
)

/**
 * Returns the label resource for an accent. The when is an expression over an enum, so adding an
 * ElsalorAccent entry without a branch here stops the build instead of showing a missing label.
 */
private fun accentLabel(accent: ElsalorAccent): Int = when (accent) {
    ElsalorAccent.Blue -> R.string.appearance_accent_blue
    ElsalorAccent.Indigo -> R.string.appearance_accent_indigo
    ElsalorAccent.Violet -> R.string.appearance_accent_violet
    ElsalorAccent.Pink -> R.string.appearance_accent_pink
    ElsalorAccent.Copper -> R.string.appearance_accent_copper
    ElsalorAccent.Amber -> R.string.appearance_accent_amber
    ElsalorAccent.Moss -> R.string.appearance_accent_moss
    ElsalorAccent.Teal -> R.string.appearance_accent_teal
    ElsalorAccent.Graphite -> R.string.appearance_accent_graphite
}

/**
 * Theme, accent and text size (stored in AppearancePreferences and reported through onChanged so
 * the app can re-theme), the device chat background (colour or a cropped photo) and the
 * contrast and motion switches of DeviceAppearance. Synced wallpapers open their own screen.
 */
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    onOpenWallpapers: () -> Unit,
    modifier: Modifier = Modifier,
    onChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    // Holds the theme as the enum's name. A tile counts as selected when this string equals its
    // AppearanceThemeOption.id, so those ids must match the theme enum's names exactly.
    val selectedThemeId = remember { mutableStateOf(AppearancePreferences.themeMode(context).name) }
    // Read from preferences only when the screen enters composition. After that, the click
    // handlers keep this state and the stored value in step.
    var accent by remember { mutableStateOf(AppearancePreferences.accent(context)) }
    var textSize by remember { mutableStateOf(AppearancePreferences.textSize(context)) }
    // Not copied into remembered state. Every recomposition reads chatColor, wallpaper,
    // highContrast and reduceMotion from what observe() returns, so the pills and switches move
    // only when DeviceAppearance reports the change.
    val visuals = DeviceAppearance.observe()
    // A non-null value makes the early return below show only the cropper. Setting it back to null
    // brings the settings list back.
    var cropSource by remember { mutableStateOf<Uri?>(null) }
    // Set when installing the cropped background throws, and cleared by the next successful
    // install. While true, an error line shows at the end of the chat background card.
    var failed by remember { mutableStateOf(false) }
    val selectTheme = remember {
        // Remembered without keys, so it keeps the context and onChanged from the first
        // composition. It gets the shared selectedThemeId state so that a tile tap can update the
        // highlighted tile.
        ThemeSelectReference({ mode -> AppearancePreferences.setThemeMode(context, mode); onChanged() }, selectedThemeId)
    }
    // A cancelled picker delivers null, which leaves cropSource untouched and the screen as it
    // was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) cropSource = uri }
    val configuration = LocalConfiguration.current

    // While a crop is pending, only the cropper is composed and the settings list is skipped for
    // this pass. Worked aspect: a 400 x 800 dp screen gives 400 / 800 = 0.5. coerceAtLeast(1)
    // keeps a reported height of 0 from dividing by zero.
    cropSource?.let { source ->
        PhotoCropScreen(
            source = source,
            avatar = false,
            // The background fills the screen, so the crop takes the screen's shape.
            aspect = configuration.screenWidthDp.toFloat() / configuration.screenHeightDp.coerceAtLeast(1),
            onCancel = { cropSource = null },
            onCropped = { file ->
                try {
                    // Any exception from installing counts as a failure. The finally block deletes
                    // the cropped file and closes the cropper whether installing succeeded or not.
                    installChatBackground(context, file)
                    failed = false
                } catch (_: Exception) {
                    failed = true
                } finally {
                    file.delete()
                    cropSource = null
                }
            },
            modifier = modifier,
        )
        return
    }

    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.appearance_title),
            navigationIcon = { IconButton(onClick = onBack, content = SettingsScreenSingletons.appearanceBackIcon) },
        )
        // weight(1f) gives the list all the height left under the top bar. Each item below is one
        // section: a label followed by its controls.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SettingsSectionLabel(stringResource(R.string.appearance_section_theme))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One tile per entry of AppearanceThemeOptions, laid out in list order inside
                    // a horizontally scrolling row.
                    AppearanceThemeOptions.forEach { option ->
                        ThemeTile(option, selectedThemeId.value == option.id) { selectTheme(option.id) }
                    }
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.appearance_section_app_color))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One swatch per accent, in enum order. Only the swatch equal to the local
                    // accent state gets the 3 dp onSurface ring.
                    ElsalorAccent.entries.forEach { option ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable {
                            // The local state changes first so the ring moves on this
                            // recomposition. The preference is then stored, and onChanged lets the
                            // caller re-theme from it.
                            accent = option
                            AppearancePreferences.setAccent(context, option)
                            onChanged()
                        }) {
                            Box(
                                Modifier.size(40.dp).clip(CircleShape).background(option.hex)
                                    .then(if (accent == option) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier),
                            )
                            Text(stringResource(accentLabel(option)), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.appearance_section_text_size))
                SettingsTileCard {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Fixed pairs of size and label resource. A pill is selected when it
                        // equals the local textSize.
                        listOf(
                            AppearanceTextSize.Small to R.string.appearance_text_small,
                            AppearanceTextSize.Normal to R.string.appearance_text_normal,
                            AppearanceTextSize.Large to R.string.appearance_text_large,
                        ).forEach { (size, label) ->
                            ElsalorFilterPill(stringResource(label), textSize == size, {
                                // The same order as for accents: local state first, then the
                                // stored preference, then onChanged.
                                textSize = size
                                AppearancePreferences.setTextSize(context, size)
                                onChanged()
                            })
                        }
                    }
                    // Preview at a 16 sp base scaled by the chosen size. For example, a scale of
                    // 1.25 would give 16 × 1.25 = 20 sp.
                    Text(
                        stringResource(R.string.appearance_text_preview),
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        fontSize = (16 * textSize.scale).sp,
                    )
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.appearance_section_chat_background))
                SettingsTileCard {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Passing null clears the colour. This pill is selected whenever no colour
                        // is stored, even while a wallpaper is set.
                        ElsalorFilterPill(stringResource(R.string.appearance_chat_color_default), visuals.chatColor == null, { DeviceAppearance.color(context, null) })
                        // Selection compares the stored Long with each option's packed ARGB. A
                        // stored colour that is not in ChatColorOptions therefore selects no pill
                        // at all.
                        ChatColorOptions.forEach { (label, argb) ->
                            ElsalorFilterPill(stringResource(label), visuals.chatColor == argb, { DeviceAppearance.color(context, argb) })
                        }
                    }
                    SettingsTileDivider(16.dp)
                    // Opens the system content picker for any image type. The result flows through
                    // the picker callback into cropSource.
                    SettingsTileRow(title = stringResource(R.string.visual_choose_image), subtitle = stringResource(R.string.wallpaper_device_hint), onClick = { picker.launch("image/*") }, showChevron = true)
                    // Remove is offered only while a device wallpaper exists, and it clears just
                    // the wallpaper, leaving any chat colour.
                    if (visuals.wallpaper != null) {
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(title = stringResource(R.string.visual_remove_wallpaper), titleColor = MaterialTheme.colorScheme.error, onClick = { DeviceAppearance.setWallpaper(context, null) })
                    }
                    // Reset appears when either a wallpaper or a colour is set. It goes through
                    // DeviceAppearance.reset rather than clearing the two values one by one.
                    if (visuals.wallpaper != null || visuals.chatColor != null) {
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(title = stringResource(R.string.visual_reset_background), onClick = { DeviceAppearance.reset(context) })
                    }
                    SettingsTileDivider(16.dp)
                    // Synced wallpapers are handled elsewhere; this row only calls the
                    // onOpenWallpapers callback.
                    SettingsTileRow(title = stringResource(R.string.appearance_chat_wallpaper), onClick = onOpenWallpapers, showChevron = true)
                    // Shown after a failed install until a later install succeeds.
                    if (failed) Text(stringResource(R.string.wallpaper_save_error), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.settings_section_accessibility))
                SettingsTileCard {
                    // Each switch's checked value comes from visuals and its change handler writes
                    // to DeviceAppearance. A toggle therefore shows its new position only once
                    // observe() reflects it.
                    SettingsTileRow(
                        title = stringResource(R.string.visual_contrast),
                        subtitle = stringResource(R.string.visual_contrast_hint),
                        trailing = { Switch(visuals.highContrast, { DeviceAppearance.contrast(context, it) }) },
                    )
                    SettingsTileDivider(16.dp)
                    SettingsTileRow(
                        title = stringResource(R.string.visual_motion),
                        subtitle = stringResource(R.string.visual_motion_hint),
                        trailing = { Switch(visuals.reduceMotion, { DeviceAppearance.motion(context, it) }) },
                    )
                }
            }
        }
    }
}

/**
 * Draws a miniature chat in the option's own colours: a bubble bar, an ink line and a muted line.
 * The selected tile gets a 3 dp primary border, and every other tile a 1 dp outline. clip comes
 * before background and border so both follow the rounded corners. clickable sits before padding,
 * so the whole framed tile responds, but the label under it does not.
 */
@Composable
private fun ThemeTile(option: AppearanceThemeOption, selected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Column(
            Modifier
                .width(84.dp)
                .height(110.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(option.bg)
                .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.width(52.dp).height(14.dp).clip(RoundedCornerShape(7.dp)).background(option.bubbleIn))
            Box(Modifier.width(40.dp).height(6.dp).background(option.ink))
            Box(Modifier.width(30.dp).height(6.dp).background(option.sub))
            // Only the System option sets isSplit, so only its tile gets this extra fixed-colour
            // block under the lines.
            if (option.isSplit) Box(Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF111827)))
        }
        Text(stringResource(option.nameRes), style = MaterialTheme.typography.labelMedium)
    }
}
