/*
 * Holds the contacts screen's Compose UI fragments as fields of one object, so each lambda is
 * built once when the object is first used and the same instance is passed to every composition.
 * Strings come from stringResource only when a lambda runs inside composition, so they follow the
 * current locale. Each lambda's receiver type decides where it fits: plain ones go in icon and
 * title slots, RowScope ones in button content, LazyItemScope ones in LazyColumn items, and the
 * ColumnScope one feeds the consent card.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Lambdas composables sin estado reutilizadas por la pantalla de contactos. */
internal object AddressBookScreenSingletons {

    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }

    @JvmField
    val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.contacts_menu)
        )
    }

    @JvmField
    val phoneText: @Composable () -> Unit = {
        Text(stringResource(R.string.contacts_phone))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and any spoken label has to come from nearby text.
     */
    @JvmField
    val phoneIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PhoneAndroid, null)
    }

    @JvmField
    val fileText: @Composable () -> Unit = {
        Text(stringResource(R.string.contacts_file))
    }

    @JvmField
    val fileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FileUpload, null)
    }

    @JvmField
    val deletedText: @Composable () -> Unit = {
        Text(stringResource(R.string.contacts_deleted))
    }

    @JvmField
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.RestoreFromTrash, null)
    }

    @JvmField
    val retryText: @Composable () -> Unit = {
        Text(stringResource(R.string.account_retry))
    }

    @JvmField
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, null)
    }

    /**
     * Same icon and description as refreshIconWithLabel; editing one leaves the other unchanged.
     */
    @JvmField
    val retryIconWithLabel: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = stringResource(R.string.account_retry)
        )
    }

    /**
     * The RowScope receiver lets this be passed straight in as the content of a Material 3 button,
     * whose content lambda runs inside a row.
     */
    @JvmField
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.account_retry))
    }

    @JvmField
    val refreshIconWithLabel: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = stringResource(R.string.account_retry)
        )
    }

    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.account_cancel)
        )
    }

    /**
     * Draws the NavigateNext arrow, not a check mark, with a label and the theme's primary tint;
     * the color scheme is read during composition, so the tint follows light or dark themes.
     */
    @JvmField
    val checkIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NavigateNext,
            contentDescription = stringResource(R.string.contacts_check),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Tinted with the primary color, like checkIcon.
     */
    @JvmField
    val inviteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = stringResource(R.string.contacts_invite),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Gives the same output as menuIcon: same icon, same description.
     */
    @JvmField
    val menuIconWithLabel: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.contacts_menu)
        )
    }

    /**
     * Same text as renameLabel; removeContactText, removeContactLabel and removeContactButtonLabel
     * also share one string, and only the last has a RowScope receiver.
     */
    @JvmField
    val renameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.contacts_rename))
    }

    @JvmField
    val removeContactText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.account_remove_contact))
    }

    // ========== AddressBookScreen LazyColumn items ==========

    @JvmField
    val searchResultsLabel: @Composable LazyItemScope.() -> Unit = {
        SettingsSectionLabel(stringResource(R.string.account_search_results))
    }

    /**
     * Pads only horizontally and uses the theme's error color, which sets the message apart from
     * normal list text.
     */
    @JvmField
    val permissionDeniedItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.contacts_permission_denied),
            modifier = Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.error
        )
    }

    @JvmField
    val possibleLabel: @Composable LazyItemScope.() -> Unit = {
        SettingsSectionLabel(stringResource(R.string.contacts_possible))
    }

    /**
     * Pads 24 dp on all sides, unlike the permission message, which pads only horizontally.
     */
    @JvmField
    val noCandidatesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.contacts_no_candidates),
            modifier = Modifier.padding(24.dp)
        )
    }

    @JvmField
    val deletedEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.contacts_deleted_empty),
            modifier = Modifier.padding(24.dp)
        )
    }

    @JvmField
    val restoreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Restore,
            contentDescription = stringResource(R.string.contacts_restore)
        )
    }

    @JvmField
    val removeContactLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.account_remove_contact))
    }

    /**
     * RowScope version for button content; its text matches removeContactLabel.
     */
    @JvmField
    val removeContactButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.account_remove_contact))
    }

    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.account_cancel))
    }

    @JvmField
    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.account_save))
    }

    /**
     * Same output and receiver as cancelButtonLabel.
     */
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.account_cancel))
    }

    /**
     * Passes no description, so this arrow is decorative only; checkIcon uses the same icon with a
     * label and primary tint.
     */
    @JvmField
    val navigateNextIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.NavigateNext, contentDescription = null)
    }

    /**
     * Must keep its ColumnScope receiver because consentCard passes it to SettingsTileCard as
     * content; the 16 dp padding and bodyLarge style apply inside that card.
     */
    @JvmField
    val consentText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.contacts_consent),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    // Declarada después de consentText, que usa como contenido.
    @JvmField
    val consentCard: @Composable LazyItemScope.() -> Unit = {
        SettingsTileCard(consentText)
    }

    /**
     * Plain receiver version of renameText, with the same string.
     */
    @JvmField
    val renameLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.contacts_rename))
    }
}
