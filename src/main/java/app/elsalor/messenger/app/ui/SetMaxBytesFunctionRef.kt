/*
 * Function object that hands a Long byte limit straight to the view model's setMaxBytes.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

private class SetMaxBytesFunctionRef(private val receiver: CacheSettingsViewModel) : (Long) -> Unit {
    override fun invoke(bytes: Long): Unit {
        receiver.setMaxBytes(bytes)
    }
}
