/*
 * Callback passing a maximum cache age in days to the view model; null is forwarded as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class SetMaxAgeDaysAction(private val viewModel: CacheSettingsViewModel) : (Int?) -> Unit {
    override fun invoke(days: Int?) {
        viewModel.setMaxAgeDays(days)
    }
}
