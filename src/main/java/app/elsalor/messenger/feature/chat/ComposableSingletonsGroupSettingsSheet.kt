/*
 * Supplies fixed Compose content for a group settings UI: icons, field labels, hints and button
 * and dialog text, each wrapped in a lambda held by a single object. The lambdas are created once
 * when the object initializes, and the same instances are handed out on every read, so callers can
 * reuse them across recompositions. Text is resolved through stringResource each time a lambda
 * composes, so it follows the current locale. Lambdas with a RowScope receiver fit Row-based
 * content slots, and plain lambdas fit label, title or body slots.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the group settings sheet.
object ComposableSingletonsGroupSettingsSheetKt {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and its content description comes
     * from resources so screen readers can announce it.
     */
    internal var backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.group_manage_back),
            )
        }
        /**
         * The private setter means only this object can reassign the slot, and no code here does,
         * so every read returns the lambda built at initialization.
         */
        private set

    /**
     * The RowScope receiver lets this lambda be passed to content parameters that expect a Row
     * scope, as Material3 buttons do.
     */
    internal var `lambda$-87721121`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_retry))
        }
        private set

    /**
     * The error colour is read from MaterialTheme at composition time, so this destructive label
     * follows the active colour scheme, including dark themes.
     */
    internal var `lambda$215949771`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.group_manage_danger),
                color = MaterialTheme.colorScheme.error,
            )
        }
        private set

    /**
     * The icon has a null contentDescription because the text beside it already names the action.
     * The 18 dp icon plus the 8 dp spacer puts 26 dp of content before the label.
     */
    internal var changePhotoButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.PhotoCamera,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = stringResource(R.string.group_manage_photo))
        }
        private set

    internal var `lambda$-2052123819`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.group_manage_remove_photo),
                color = MaterialTheme.colorScheme.error,
            )
        }
        private set

    /**
     * With no receiver, this lambda suits slots such as a text field label or placeholder.
     */
    internal var nameLabel: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_name))
        }
        private set

    internal var descriptionLabel: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_description))
        }
        private set

    internal var `lambda$1863484749`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_public_name))
        }
        private set

    internal var usernameHint: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_username_hint))
        }
        private set

    /**
     * This is a literal string, not a resource, so it stays the same in every locale.
     */
    internal var `lambda$-1411172898`: @Composable () -> Unit =
        {
            Text(text = "@")
        }
        private set

    /**
     * The same resource and colour appear in deleteChannelText. The two are separate instances, so
     * restyling one does not change the other.
     */
    internal var `lambda$777625902`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.group_manage_delete_channel),
                color = MaterialTheme.colorScheme.error,
            )
        }
        private set

    /**
     * This slot, lambda$61873159, lambda$1084574464 and cancelText all render the same cancel
     * resource, so editing that string changes all four.
     */
    internal var `lambda$-34687309`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_cancel))
        }
        private set

    internal var `lambda$61873159`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_cancel))
        }
        private set

    /**
     * This slot and continueEditingText both render plain text with no colour override, unlike the
     * error-coloured destructive labels.
     */
    internal var discardText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_discard))
        }
        private set

    internal var continueEditingText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_continue_edit))
        }
        private set

    /**
     * unsavedTitle and unsavedHint each take no receiver, so they match title and body parameters
     * rather than button content.
     */
    internal var unsavedTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_unsaved_title))
        }
        private set

    internal var unsavedHint: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_unsaved_hint))
        }
        private set

    internal var `lambda$-1274470974`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_rotate_invite))
        }
        private set

    internal var `lambda$1084574464`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_cancel))
        }
        private set

    internal var `lambda$1540038555`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_rotate_title))
        }
        private set

    /**
     * Like the other hints, this text is looked up again each time the lambda composes, so a
     * configuration change picks up the new locale.
     */
    internal var `lambda$572077626`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_rotate_hint))
        }
        private set

    /**
     * The error colour marks this label as destructive, matching lambda$215949771 and
     * lambda$-2052123819.
     */
    internal var deleteChannelText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.group_manage_delete_channel),
                color = MaterialTheme.colorScheme.error,
            )
        }
        private set

    internal var cancelText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_cancel))
        }
        private set

    internal var deleteTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_delete_title))
        }
        private set

    /**
     * The delete title and hint follow the same no-receiver pattern as the rotate and unsaved text
     * pairs above.
     */
    internal var deleteHint: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_manage_delete_hint))
        }
        private set
}
