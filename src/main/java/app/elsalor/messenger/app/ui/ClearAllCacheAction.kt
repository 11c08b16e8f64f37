/*
 * A no-argument callback that, each time it runs, tells the cache settings view model to clear
 * everything.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class ClearAllCacheAction(private val viewModel: CacheSettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearAll()
    }
}
