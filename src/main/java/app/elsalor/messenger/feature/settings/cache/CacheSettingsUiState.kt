/*
 * Models the cache settings screen's states: still loading, loaded content, or an error with a
 * title and message.
 */
package app.elsalor.messenger.feature.settings.cache

import app.elsalor.messenger.core.mediacache.CacheConfig
import app.elsalor.messenger.core.mediacache.CacheStats
import app.elsalor.messenger.core.mediacache.MediaKind

sealed interface CacheSettingsUiState {
    data object Loading : CacheSettingsUiState

    /**
     * Content holds cache stats and config, with selectedKind defaulting to null and busy to
     * false.
     */
    data class Content(
        val stats: CacheStats,
        val config: CacheConfig,
        val selectedKind: MediaKind? = null,
        val busy: Boolean = false,
    ) : CacheSettingsUiState

    data class Error(
        val title: String,
        val message: String,
    ) : CacheSettingsUiState
}
