/*
 * Forwards a nullable day count, null included, to setMaxAgeDays as a one-argument function
 * object.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

private class SetMaxAgeDaysFunctionRef(private val receiver: CacheSettingsViewModel) : (Int?) -> Unit {
    override fun invoke(days: Int?): Unit {
        receiver.setMaxAgeDays(days)
    }
}
