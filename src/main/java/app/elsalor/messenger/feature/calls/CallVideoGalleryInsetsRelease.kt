/*
 * Returned from a DisposableEffect, it shows the system bars again when that effect is disposed.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class CallVideoGalleryInsetsRelease(
    private val insets: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        insets.show(WindowInsetsCompat.Type.systemBars())
    }
}
