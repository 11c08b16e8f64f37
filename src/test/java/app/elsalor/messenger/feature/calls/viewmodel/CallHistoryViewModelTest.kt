/*
 * Checks how CallHistoryViewModel turns one owner's CallHistoryStore into UI states. The
 * missed-calls filter and a name search combine, and each empty result has its own title resource.
 * The model reads the store through main-thread work, so each read first drains the main looper.
 */
package app.elsalor.messenger.feature.calls.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.feature.calls.CallHistoryStore
import app.elsalor.messenger.feature.calls.CallLogDirection
import app.elsalor.messenger.feature.calls.CallLogEntry
import app.elsalor.messenger.feature.calls.CallLogType
import app.elsalor.messenger.feature.calls.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallHistoryViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Entries differ only in id, name and the missed flag; all are incoming audio calls.
     */
    private fun entry(id: String, name: String, missed: Boolean) = CallLogEntry(
        id, "u-$id", name, CallLogType.Audio, CallLogDirection.Incoming, "12:00", null, missed,
    )

    private fun CallHistoryViewModel.current(): CallHistoryUiState {
        // Runs posted main-thread work so uiState reflects the latest store change.
        shadowOf(Looper.getMainLooper()).idle()
        return uiState.value
    }

    @Test
    fun storedCallsAreFilteredByMissedAndByName() {
        val store = CallHistoryStore.get(app, "owner-1")
        // The store is cleared so the model starts from the empty state.
        store.clear()
        val model = CallHistoryViewModel(app, "owner-1")
        assertEquals(R.string.call_history_empty_title, (model.current() as CallHistoryUiState.Empty).titleRes)

        store.addEntry(entry("1", "Bob", missed = true))
        store.addEntry(entry("2", "Carol", missed = false))
        // newest first
        assertEquals(listOf("2", "1"), (model.current() as CallHistoryUiState.Content).entries.map { it.id })

        model.setFilter(CallHistoryFilter.Missed)
        assertEquals(listOf("1"), (model.current() as CallHistoryUiState.Content).entries.map { it.id })
        // "car" matches "Carol", who is not missed, so the missed filter leaves nothing and the
        // no-missed title is shown.
        model.search("car")
        assertEquals(R.string.call_history_no_missed_title, (model.current() as CallHistoryUiState.Empty).titleRes)
        model.setFilter(CallHistoryFilter.All)
        // The search survives the filter change, so All shows only the match.
        assertEquals(listOf("2"), (model.current() as CallHistoryUiState.Content).entries.map { it.id })

        model.deleteEntry("2")
        // With the search still active, deleting the only match gives the no-results title, not
        // the empty title.
        assertEquals(R.string.call_history_no_results_title, (model.current() as CallHistoryUiState.Empty).titleRes)
    }
}
