/*
 * Top-level composable lambdas that supply fixed slot content (icons, labels, button content and
 * lazy-list items) for the account settings screens. Because each is a top-level val, the lambda
 * object is created once and the same instance is passed on every recomposition. The receiver
 * types decide where each one fits: RowScope for button content, LazyItemScope for LazyColumn item
 * content, and none for icon and label slots. Text is resolved through stringResource during
 * composition, so it follows the current configuration. There is no shared mutable state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Static content slots shared by the account settings screens.

internal val accountBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
    )
}

/**
 * This is the only icon here given a content description, so accessibility services announce it;
 * the search and next icons pass null and are treated as decorative.
 */
internal val accountRetryIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = stringResource(R.string.account_retry),
    )
}

internal val accountFromLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.account_from))
}

internal val accountUntilLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.account_until))
}

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so this can be passed
 * straight in. The text comes from a quiet-settings string key.
 */
internal val accountDeviceTimezoneButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.quiet_device_timezone))
}

/**
 * Shows the same cancel string as accountRemoveCancelButtonContent below.
 */
internal val accountTimezoneCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_cancel))
}

internal val accountTimezoneLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.account_timezone))
}

internal val accountSearchTimezoneLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.quiet_search_timezone))
}

/**
 * The LazyItemScope receiver lets this be passed directly as item content. It reads
 * contacts_no_results, not account_no_results as accountNoResultsItem does.
 */
internal val accountTimezoneNoResultsItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.contacts_no_results))
}

internal val accountBlockedEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_blocked_empty),
        modifier = Modifier.padding(24.dp),
    )
}

/**
 * The tint is read from the current MaterialTheme when composed, so it follows theme changes.
 */
internal val accountNavigateNextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.NavigateNext,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * maxLines = 1 keeps the placeholder to a single line.
 */
internal val accountSearchPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.account_search),
        maxLines = 1,
    )
}

internal val accountSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * The colour comes from the theme's error colour. Padding is horizontal only, unlike the 24.dp on
 * all sides used by the other empty-state items.
 */
internal val accountOpenDeniedItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_open_denied),
        modifier = Modifier.padding(horizontal = 24.dp),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val accountMyContactsLabelItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionLabel(stringResource(R.string.account_my_contacts))
}

internal val accountContactsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_contacts_empty),
        modifier = Modifier.padding(24.dp),
    )
}

internal val accountRemoveContactLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.account_remove_contact))
}

internal val accountNoResultsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.account_no_results),
        modifier = Modifier.padding(24.dp),
    )
}

internal val accountRemoveCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_cancel))
}
