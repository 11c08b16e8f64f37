/*
 * Callback that passes a byte limit straight to the cache settings view model, with no range check
 * here.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class SetCacheMaxBytesAction(private val viewModel: CacheSettingsViewModel) : (Long) -> Unit {
    override fun invoke(bytes: Long) {
        viewModel.setMaxBytes(bytes)
    }
}
