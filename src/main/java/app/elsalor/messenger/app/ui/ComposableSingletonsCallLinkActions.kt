/*
 * Holds ready-made composable lambdas, each drawing a link icon or one localized text label, as
 * properties of one object so each is created once and reused as the same instance. Lambdas with a
 * RowScope receiver fit slots whose content runs in a row; the others fit unscoped slots. Each
 * text lambda calls stringResource, so it can only run during composition.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.app.R

/** Shared composable lambda instances used by the call link actions UI. */
internal object ComposableSingletonsCallLinkActionsKt {
    /**
     * The null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$_1730851004`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null
        )
    }

    internal val `lambda$_1137362333`: @Composable () -> Unit = {
        Text(stringResource(R.string.r17_personal))
    }

    internal val `lambda$_2037215241`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.r17_share))
    }

    internal val `lambda$161873736`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_close))
    }

    internal val `lambda$_747888145`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.r17_copy_group))
    }

    /**
     * The RowScope receiver is unused in the body but gives the type that row-content slots
     * expect.
     */
    internal val revokeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.r17_revoke))
    }

    internal val `lambda$1259151064`: @Composable () -> Unit = {
        Text(stringResource(R.string.r17_search))
    }

    /**
     * This shows the same link_close text as two other lambdas here, but each is a separate
     * instance.
     */
    internal val `lambda$720323520`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_close))
    }

    internal val `lambda$349403785`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_retry))
    }

    internal val `lambda$605395574`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_close))
    }

    internal val `lambda$_978657398`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.r17_decline))
    }

    /**
     * This is the same decorative link icon as the first lambda, held as its own instance.
     */
    internal val `lambda$_1266207302`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null
        )
    }
}
