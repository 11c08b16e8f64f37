/*
 * Clears the shared group call registry when a Compose effect ends, but only while the registry
 * still holds this controller, so a newer registration is kept.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult

import app.elsalor.messenger.feature.calls.GroupCallController
import app.elsalor.messenger.feature.calls.GroupCallControllerRegistry

internal class GroupCallDisposable(private val controller: GroupCallController?) : DisposableEffectResult {
    override fun dispose() {
        if (GroupCallControllerRegistry.current == controller) {
            GroupCallControllerRegistry.current = null
        }
    }
}
