/*
 * Boolean callback forwarding the Wi-Fi-only caching choice, unchanged, to the cache settings view
 * model on each invocation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class SetCacheOnlyOnWifiAction(private val viewModel: CacheSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(onlyOnWifi: Boolean) {
        viewModel.setCacheOnlyOnWifi(onlyOnWifi)
    }
}
