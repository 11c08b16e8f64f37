/*
 * Resolves a file path for the draft's image and publishes it as a file URI in source. On any
 * failure other than cancellation, it drops the temp crop input and sets an error string id. Busy
 * is cleared on every exit.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.WallpaperController
import app.elsalor.messenger.core.common.model.WallpaperDraft

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWallpaperImage(
    value: WallpaperDraft,
    cropInput: Array<File?>,
    previewPath: MutableState<String?>,
    context: Context,
    controller: WallpaperController,
    source: MutableState<String?>,
    failure: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Preview first, then inline image data written to a temp file, then the stored image.
        val path = previewPath.value
            ?: value.imageData?.let { withContext(Dispatchers.IO) { wallpaperInputPath(context, cropInput, it) } }
            ?: value.imageId?.let { controller.image(it) }
            ?: error("Image unavailable")
        source.value = Uri.fromFile(File(path)).toString()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Deletes any temp file that wallpaperInputPath created before the failure.
        cropInput[0]?.delete()
        cropInput[0] = null
        failure.value = R.string.wallpaper_image_error
    } finally {
        busy.value = false
    }
}
