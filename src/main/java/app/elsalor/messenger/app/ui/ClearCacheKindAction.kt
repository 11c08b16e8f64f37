/*
 * Callback over the cache settings view model that clears cached media of whichever MediaKind it
 * is invoked with.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class ClearCacheKindAction(private val viewModel: CacheSettingsViewModel) : (MediaKind) -> Unit {
    override fun invoke(kind: MediaKind) {
        viewModel.clearKind(kind)
    }
}
