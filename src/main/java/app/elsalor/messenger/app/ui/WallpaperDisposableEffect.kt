/*
 * Closes the wallpaper repository when the Compose effect that returns this result is disposed.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.auth.account.WallpaperRepository

internal class WallpaperDisposableEffect(
    private val wallpaperRepository: WallpaperRepository,
) : DisposableEffectResult {
    override fun dispose() {
        wallpaperRepository.close()
    }
}
