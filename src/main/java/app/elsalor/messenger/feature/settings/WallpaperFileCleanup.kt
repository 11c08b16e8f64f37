/*
 * Returns a dispose handler that deletes both temp files and empties their slots when the effect
 * leaves.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.DisposableEffectResult

import java.io.File

internal fun wallpaperFileCleanup(heldFile: Array<File?>, cropInput: Array<File?>): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        heldFile[0]?.delete()
        heldFile[0] = null
        cropInput[0]?.delete()
        cropInput[0] = null
    }
}
