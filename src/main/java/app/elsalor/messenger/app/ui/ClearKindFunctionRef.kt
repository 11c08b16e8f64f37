/*
 * Turns CacheSettingsViewModel.clearKind into a one-argument function object, so passing a
 * MediaKind clears that kind.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

private class ClearKindFunctionRef(private val receiver: CacheSettingsViewModel) : (MediaKind) -> Unit {
    override fun invoke(kind: MediaKind): Unit {
        receiver.clearKind(kind)
    }
}
