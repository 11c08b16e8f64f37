/*
 * Keeps three composable button labels, preview, retry and close, each a Text of a string
 * resource, in private fields exposed through getters.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.app.R

/**
 * Shared text-button labels of the entity link screen.
 */
object ComposableSingletonsEntityLinkScreenKt {
    private var f54087841: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_preview))
    }

    private var f1992661518: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_retry))
    }

    private var f683065157: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_close))
    }

    @JvmName("getLambda\$_54087841\$app")
    fun getLambda54087841(): @Composable RowScope.() -> Unit = f54087841

    @JvmName("getLambda\$_683065157\$app")
    fun getLambda683065157(): @Composable RowScope.() -> Unit = f683065157

    @JvmName("getLambda\$1992661518\$app")
    fun getLambda1992661518(): @Composable RowScope.() -> Unit = f1992661518
}
