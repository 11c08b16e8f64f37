/*
 * Collects a Boolean flow of draft-sync failure flags and shows a localized snackbar for each true
 * value; because showSnackbar suspends, later emissions wait until it is dismissed.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.elsalor.messenger.app.R
import kotlinx.coroutines.flow.FlowCollector

/** Surface draft-sync failures in a snackbar. */
internal class DraftSyncErrorCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions are ignored, so clearing the flag shows nothing.
        if (value) {
            snackbarHostState.showSnackbar(context.getString(R.string.app_draft_sync_failed))
        }
    }
}
