/*
 * Collects a Boolean flow of outbox-storage failure flags and shows a localized snackbar for each
 * true value; showSnackbar suspends, so later emissions wait until it is dismissed.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.elsalor.messenger.app.R
import kotlinx.coroutines.flow.FlowCollector

/** Inform the user when outbox storage fails. */
internal class OutboxStorageErrorCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value shows nothing, so only reported failures reach the user.
        if (value) {
            snackbarHostState.showSnackbar(context.getString(R.string.app_outbox_storage_error))
        }
    }
}
