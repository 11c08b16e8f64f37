/*
 * Turns selectKind into a function object taking a nullable MediaKind, and passes null through
 * unchanged to the view model.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal class SelectKindFunctionRef(private val receiver: CacheSettingsViewModel) : (MediaKind?) -> Unit {
    override fun invoke(kind: MediaKind?): Unit {
        receiver.selectKind(kind)
    }
}
