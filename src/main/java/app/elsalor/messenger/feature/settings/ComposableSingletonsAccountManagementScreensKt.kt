/*
 * Holds fixed composable pieces for the account management screens: icons, a dialog icon and
 * empty-list messages. Each is a stateless lambda stored once on the object, so the same instance
 * is reused. String resources and theme colours are read only when the lambda is composed, so they
 * follow the current locale and theme.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAccountManagementScreensKt {
    /**
     * Empty RowScope content; invoking it emits nothing.
     */
    internal val `lambda$1981942620`: @Composable RowScope.() -> Unit = {}

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }

    /**
     * A 56dp box centres a 28dp icon, leaving 14dp on each side.
     */
    internal val logoutDialogIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(56.dp),
            contentAlignment = Alignment.Center
        ) {
            // Null contentDescription keeps screen readers silent on this icon; the error tint
            // marks logout as a destructive action.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Logout,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }

    /**
     * Same icon and description as retryFilesIcon, kept as a separate value.
     */
    internal val refreshSessionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.account_retry)
        )
    }

    internal val retryFilesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.account_retry)
        )
    }

    /**
     * The LazyItemScope receiver lets this be emitted as a lazy list item when the session list is
     * empty.
     */
    internal val noSessionsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.management_sessions_empty),
            modifier = Modifier.padding(24.dp)
        )
    }

    /**
     * Error tint, as in the logout dialog icon.
     */
    internal val endSessionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = stringResource(R.string.management_end_session),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Unlike noSessionsItem, this text uses the titleMedium style.
     */
    internal val noFilesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.management_files_empty),
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Auto-mirrored, so it points the other way in right-to-left layouts.
     */
    internal val `lambda$1859609461`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.NavigateNext,
            contentDescription = stringResource(R.string.management_source)
        )
    }
}
