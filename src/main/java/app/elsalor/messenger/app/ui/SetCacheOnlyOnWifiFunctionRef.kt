/*
 * Function object that forwards each Boolean it receives to the view model's setCacheOnlyOnWifi,
 * wherever a (Boolean) -> Unit is expected.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

private class SetCacheOnlyOnWifiFunctionRef(private val receiver: CacheSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean): Unit {
        receiver.setCacheOnlyOnWifi(value)
    }
}
