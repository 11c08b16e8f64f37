/*
 * Supplies fixed text lambdas for the call diagnostics panel: one list item and three button
 * labels, each stored once and resolving its string when composed.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object CallDiagnosticsPanelLambdas {
    /**
     * Its LazyItemScope receiver means it can only be used as an item in a lazy list, unlike the
     * RowScope button labels below.
     */
    val waitingItemText: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.call_diagnostics_waiting)) }
    val saveButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_diagnostics_save)) }
    val shareButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_diagnostics_share)) }
    val closeButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_diagnostics_close)) }
}
