/*
 * Supplies composable lambdas for several settings screens, each created once when the object
 * initializes. Most come in pairs. A ColumnScope lambda emits the tile rows, and a LazyItemScope
 * lambda hands them to SettingsTileCard, usually after a section label, so a lazy list can take
 * the item lambda as content. The back, save and edit icons and the spinner are separate lambdas
 * with no receiver.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Composable lambdas shared by the settings screens. */
object SettingsScreenSingletons {
  /**
   * Size and stroke width are fixed here, so every screen that shows this spinner gets the same
   * small indicator.
   */
  internal val loadingIndicator: @Composable () -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
  }

  /**
   * Two icon tiles, about and help, are separated by SettingsTileDivider, and each has its own
   * accent color.
   */
  internal val aboutHelpTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(imageVector = Icons.Default.Info, accentColor = Color(0xFF64748B), title =
        stringResource(R.string.settings_section_about), showDivider = true)
    SettingsTileDivider()
    SettingsTileRow(imageVector = Icons.AutoMirrored.Filled.Help, accentColor = Color(0xFF3B82F6),
        title = stringResource(R.string.settings_section_help), showDivider = true)
  }

  /**
   * Unlike the other items, this one adds no section label, only the card.
   */
  internal val aboutHelpItem: @Composable LazyItemScope.() -> Unit = {
    SettingsTileCard(aboutHelpTiles)
  }

  /**
   * Its content matches appearanceBackIcon and profileBackIcon, but it is a distinct lambda
   * instance.
   */
  internal val notificationsBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }

  /**
   * Two text-only tiles with no icon, split by a divider that is given 16.dp.
   */
  internal val notificationGroupTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(title = stringResource(R.string.notifications_push), showDivider = true)
    SettingsTileDivider(16.dp)
    SettingsTileRow(title = stringResource(R.string.notifications_show_preview), showDivider = true)
  }

  /**
   * The label is emitted before the card, so the heading sits above its tiles inside one lazy
   * item.
   */
  internal val notificationGroupsItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.notifications_section_groups))
    SettingsTileCard(notificationGroupTiles)
  }

  /**
   * There is only one tile, so no SettingsTileDivider call is made.
   */
  internal val notificationChannelTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(title = stringResource(R.string.notifications_push), showDivider = true)
  }

  internal val notificationChannelsItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.notifications_section_channels))
    SettingsTileCard(notificationChannelTiles)
  }

  /**
   * The value shows the off string resource, fixed text that is not read from any setting.
   */
  internal val doNotDisturbTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(title = stringResource(R.string.notifications_schedule), value =
        stringResource(R.string.common_off), showDivider = true)
  }

  internal val doNotDisturbItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.notifications_section_dnd))
    SettingsTileCard(doNotDisturbTiles)
  }

  internal val appearanceBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }

  /**
   * Both tiles pass an onClick and show a value string, and unlike the notification tiles they set
   * no showDivider.
   */
  internal val chatBackgroundTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(title = stringResource(R.string.appearance_chat_color), value =
        stringResource(R.string.appearance_chat_color_default), onClick = {})
    SettingsTileDivider(16.dp)
    SettingsTileRow(title = stringResource(R.string.appearance_chat_wallpaper), value =
        stringResource(R.string.common_none), onClick = {})
  }

  /**
   * Pairs the chat background label with chatBackgroundTiles in a single lazy item.
   */
  internal val chatBackgroundItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.appearance_section_chat_background))
    SettingsTileCard(chatBackgroundTiles)
  }

  internal val profileBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(R.string.common_back))
  }

  /**
   * The save and edit icons each take their content description from their own string resource.
   */
  internal val profileSaveIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Save, contentDescription = stringResource(R.string.common_save))
  }

  internal val profileEditIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = stringResource(R.string.common_edit))
  }

  /**
   * This reads linkedDevicesTiles, which is declared after it. That works because the read happens
   * when the lambda runs, after every initializer in the object has finished.
   */
  internal val linkedDevicesItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.profile_section_linked_devices))
    SettingsTileCard(linkedDevicesTiles)
  }

  /**
   * The device names are literal strings rather than resources, so stringResource does not resolve
   * them by locale.
   */
  internal val linkedDevicesTiles: @Composable ColumnScope.() -> Unit = {
    SettingsTileRow(imageVector = Icons.Default.Computer, accentColor = Color(0xFFF97316), title =
        "MacBook Pro \u00b7 Chrome", showDivider = true)
    SettingsTileDivider()
    SettingsTileRow(imageVector = Icons.Default.PhoneAndroid, accentColor = Color(0xFF3B82F6),
        title = "Pixel 7 Pro", showDivider = true)
  }
}
