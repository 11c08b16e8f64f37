/*
 * Cleanup a disposable effect returns: on disposal it deletes the held file, and does nothing when
 * the file is null.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.DisposableEffectResult

import java.io.File

class ProfileFileDisposeResult(
    private val inlinedFile: File?,
) : DisposableEffectResult {
    override fun dispose() {
            inlinedFile?.delete()
        }
}
