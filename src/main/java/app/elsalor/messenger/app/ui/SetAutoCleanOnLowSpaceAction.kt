/*
 * Boolean callback that turns the cache's auto-clean-on-low-space setting on or off through the
 * cache settings view model.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class SetAutoCleanOnLowSpaceAction(private val viewModel: CacheSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(autoClean: Boolean) {
        viewModel.setAutoCleanOnLowSpace(autoClean)
    }
}
