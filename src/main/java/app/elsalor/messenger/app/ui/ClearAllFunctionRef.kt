/*
 * Wraps a CacheSettingsViewModel so that calling this no-argument function object runs its
 * clearAll.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

private class ClearAllFunctionRef(private val receiver: CacheSettingsViewModel) : () -> Unit {
    override fun invoke(): Unit {
        receiver.clearAll()
    }
}
