/*
 * Keeps the media cache settings screen's state in a StateFlow that moves between Loading, Content
 * and Error. Each cache or config change goes through runCacheAction, which marks the current
 * Content busy, runs the change, then reloads stats and config into fresh Content. Any exception
 * turns the state into Error with a localized title. The companion factory builds a disk cache and
 * a DataStore config store on one application context, and the cache reads its config through the
 * store's current().
 */
package app.elsalor.messenger.feature.settings.cache

import android.content.Context
import android.content.res.Resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.elsalor.messenger.core.mediacache.DataStoreMediaCacheConfigStore
import app.elsalor.messenger.core.mediacache.DiskMediaCache
import app.elsalor.messenger.core.mediacache.MediaCache
import app.elsalor.messenger.core.mediacache.MediaCacheConfigStore
import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CacheSettingsViewModel(
    private val mediaCache: MediaCache,
    private val configStore: MediaCacheConfigStore,
    private val resources: Resources
) : ViewModel() {
    private val _uiState = MutableStateFlow<CacheSettingsUiState>(CacheSettingsUiState.Loading)
    val uiState: StateFlow<CacheSettingsUiState> = _uiState.asStateFlow()
    /**
     * Kept outside the UI state so the selection survives Loading and Error states and is
     * reapplied by every loadContent.
     */
    private var selectedKind: MediaKind? = null

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.value = CacheSettingsUiState.Loading
            loadContent()
        }
    }

    fun selectKind(kind: MediaKind?) {
        selectedKind = kind
        // Outside Content only the field changes, and the next successful loadContent carries it
        // into the new state.
        val current = _uiState.value as? CacheSettingsUiState.Content ?: return
        _uiState.value = current.copy(selectedKind = kind)
    }

    fun clearAll() {
        runCacheAction { mediaCache.clear() }
    }

    fun clearKind(kind: MediaKind) {
        runCacheAction { mediaCache.clear(kind) }
    }

    fun setMaxBytes(bytes: Long) {
        runCacheAction {
            configStore.setMaxBytes(bytes)
            // The limit is saved before eviction runs, so eviction comes only after the new value
            // is stored.
            mediaCache.evictIfOverLimit()
        }
    }

    fun setCacheOnlyOnWifi(enabled: Boolean) {
        runCacheAction {
            configStore.setCacheOnlyOnWifi(enabled)
        }
    }

    fun setAutoCleanOnLowSpace(enabled: Boolean) {
        runCacheAction {
            configStore.setAutoCleanOnLowSpace(enabled)
            // Turning the option off triggers no eviction; only enabling it trims the cache
            // straight away.
            if (enabled) mediaCache.evictIfOverLimit()
        }
    }

    fun setMaxAgeDays(days: Int?) {
        runCacheAction {
            configStore.setMaxAgeDays(days)
            mediaCache.evictIfOverLimit()
        }
    }

    /**
     * busy is set only when the state is already Content, so from Loading or Error the action runs
     * with no busy flag. A failing action skips the reload, leaving the update-failed Error in
     * place of the old content.
     */
    private fun runCacheAction(action: suspend () -> Unit) {
        viewModelScope.launch {
            val current = _uiState.value
            if (current is CacheSettingsUiState.Content) {
                _uiState.value = current.copy(busy = true)
            }
            try {
                action()
                loadContent()
            } catch (exception: Exception) {
                // A message that is null or blank, such as " ", falls back to the generic
                // update-failed string.
                _uiState.value = CacheSettingsUiState.Error(
                    title = resources.getString(R.string.cache_update_failed_title),
                    message = exception.message
                        ?.takeIf { it.isNotBlank() }
                        ?: resources.getString(R.string.cache_update_failed_message)
                )
            }
        }
    }

    /**
     * Failures from stats() or current() are caught here, so callers such as refresh need no
     * handler of their own. They become the load-failed Error rather than the update-failed one.
     */
    private suspend fun loadContent() {
        try {
            val content = CacheSettingsUiState.Content(
                stats = mediaCache.stats(),
                config = configStore.current(),
                selectedKind = selectedKind
            )
            _uiState.value = content
        } catch (exception: Exception) {
            _uiState.value = CacheSettingsUiState.Error(
                title = resources.getString(R.string.cache_load_failed_title),
                message = exception.message
                    ?.takeIf { it.isNotBlank() }
                    ?: resources.getString(R.string.cache_load_failed_message)
            )
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Only the application context is passed on, so the ViewModel and cache hold
                    // no reference to the calling Activity.
                    val appContext = context.applicationContext
                    val configStore = DataStoreMediaCacheConfigStore(appContext)
                    return CacheSettingsViewModel(
                        mediaCache = DiskMediaCache(
                            context = appContext,
                            configProvider = configStore::current
                        ),
                        configStore = configStore,
                        resources = appContext.resources
                    ) as T
                }
            }
        }
    }
}
