/*
 * Holds fixed composable lambdas for the settings screens: a small progress spinner, top-bar icons
 * with localized content descriptions, and the notification sections. Each section lambda, run as
 * a lazy list item, draws its label and then hands a matching row-group lambda from this object to
 * SettingsTileCard. Because these are vals in an object, each lambda is created once and callers
 * always receive the same instance.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the settings screens held as singletons so their
 * instances stay the same across recompositions.
 */
object ComposableSingletonsSettingsScreenKt {
    // Hoisted indicator and icon composables
    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }

    /**
     * Uses the auto-mirrored arrow, so it flips in right-to-left layouts; backIconSecond and
     * backIconThird render exactly the same icon and description.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
    }

    // Hoisted section composables
    val groupsTileCardContent: @Composable (ColumnScope.() -> Unit) = {
        SettingsTileRow(title = stringResource(R.string.notifications_push), showChevron = true)
        SettingsTileDivider(16.dp)
        SettingsTileRow(title = stringResource(R.string.notifications_show_preview), showChevron = true)
    }

    /**
     * The card body is read from groupsTileCardContent when this lambda runs, so changes to that
     * row list show up here without edits.
     */
    val groupsSection: @Composable (LazyItemScope.() -> Unit) = {
        SettingsSectionLabel(stringResource(R.string.notifications_section_groups))
        SettingsTileCard(groupsTileCardContent)
    }

    /**
     * A single row, so unlike the groups card there is no SettingsTileDivider.
     */
    val channelsTileCardContent: @Composable (ColumnScope.() -> Unit) = {
        SettingsTileRow(title = stringResource(R.string.notifications_push), showChevron = true)
    }

    val channelsSection: @Composable (LazyItemScope.() -> Unit) = {
        SettingsSectionLabel(stringResource(R.string.notifications_section_channels))
        SettingsTileCard(channelsTileCardContent)
    }

    /**
     * The value text is a fixed string resource, not bound to any state, so this row always shows
     * the same value.
     */
    val dndTileCardContent: @Composable (ColumnScope.() -> Unit) = {
        SettingsTileRow(title = stringResource(R.string.notifications_schedule), value = stringResource(R.string.common_off), showChevron = true)
    }

    val dndSection: @Composable (LazyItemScope.() -> Unit) = {
        SettingsSectionLabel(stringResource(R.string.notifications_section_dnd))
        SettingsTileCard(dndTileCardContent)
    }

    // Hoisted top bar icons
    val backIconSecond: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
    }

    /**
     * Icons.Default is not mirrored, so save and edit keep their orientation in right-to-left
     * layouts.
     */
    val saveIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Save, stringResource(R.string.common_save))
    }

    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, stringResource(R.string.common_edit))
    }

    val backIconThird: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
    }
}
