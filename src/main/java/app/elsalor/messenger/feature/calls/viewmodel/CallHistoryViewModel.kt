/*
 * Turns one user's stored call log into a single screen state, narrowed by a missed-call filter
 * and a case-insensitive name search. Any change to the search text, the filter, or the store's
 * entries or sync-failure flag reruns the combine. The combine then yields either a list of
 * matches or one of three empty messages. Deleting and clearing go straight to the store, and its
 * entries flow then produces the next state.
 */
package app.elsalor.messenger.feature.calls.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.elsalor.messenger.feature.calls.CallHistoryStore
import app.elsalor.messenger.feature.calls.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class CallHistoryViewModel(
    application: Application,
    ownerUserId: String,
) : AndroidViewModel(application) {
    /**
     * The store is looked up by application and owner user id, so each user's history comes from
     * its own store.
     */
    private val store = CallHistoryStore.get(application, ownerUserId)
    private val _searchQuery = MutableStateFlow("")
    private val _filter = MutableStateFlow(CallHistoryFilter.All)

    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    val filter: StateFlow<CallHistoryFilter> = _filter.asStateFlow()

    /**
     * The filter runs before the search, so a query only matches within missed calls when that
     * filter is set.
     */
    val uiState: StateFlow<CallHistoryUiState> = combine(store.entries, _searchQuery, _filter, store.syncFailed) { entries, query, filter, syncFailed ->
        val filtered = entries
            .let {
                when (filter) {
                    CallHistoryFilter.All -> it
                    CallHistoryFilter.Missed -> it.filter { e -> e.missed }
                }
            }
            .let {
                // A blank query such as "  " keeps every entry, while "ann" matches a name like
                // "Joanna".
                if (query.isBlank()) it else it.filter { e -> e.name.contains(query, ignoreCase = true) }
            }
        when {
            filtered.isEmpty() -> {
                // An empty history is checked first, then the Missed filter, so 3 entries with
                // none missed under Missed shows the no-missed message even while a query is
                // typed.
                val (titleRes, messageRes) = when {
                    entries.isEmpty() -> Pair(R.string.call_history_empty_title, R.string.call_history_empty_message)
                    filter == CallHistoryFilter.Missed -> Pair(R.string.call_history_no_missed_title, R.string.call_history_no_missed_message)
                    else -> Pair(R.string.call_history_no_results_title, R.string.call_history_no_results_message)
                }
                CallHistoryUiState.Empty(titleRes, messageRes, syncFailed)
            }
            else -> CallHistoryUiState.Content(filtered, syncFailed)
        }
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CallHistoryUiState.Loading)

    fun search(query: String) { _searchQuery.value = query }

    fun setFilter(filter: CallHistoryFilter) { _filter.value = filter }

    fun deleteEntry(entryId: String) { store.deleteEntry(entryId) }

    fun clearHistory() { store.clear() }

    companion object {
        /**
         * Builds a factory that passes the application and owner user id into the constructor.
         */
        fun Factory(application: Application, ownerUserId: String): ViewModelProvider.Factory =
            viewModelFactory { initializer { CallHistoryViewModel(application, ownerUserId) } }
    }
}
