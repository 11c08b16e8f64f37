/*
 * Imports a picked photo as the wallpaper draft's image. The photo is first exported to a file on
 * the IO dispatcher, and then usePhoto installs it into the shared Compose state. heldFile is a
 * one-slot holder for the file the draft currently uses. Cancellation is rethrown, and any other
 * failure sets an error string resource. In every case the finally block clears busy and deletes
 * an exported file that was never handed over.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChatWallpapers
import app.elsalor.messenger.core.common.model.WallpaperDraft
import app.elsalor.messenger.core.common.model.WallpaperSnapshot
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WallpaperPickJob(
    private val context: Context,
    private val uri: Uri,
    private val aspect: Float,
    private val heldFile: Array<File?>,
    private val previewPath: MutableState<String?>,
    private val original: MutableState<Uri?>,
    private val value: WallpaperDraft,
    private val crop: MutableState<WallpaperCropFrame?>,
    private val draft: MutableState<WallpaperDraft>,
    private val succeeded: MutableState<String?>,
    private val snapshot: WallpaperSnapshot,
    private val chat: ChatWallpapers,
    private val bases: MutableState<WallpaperBases>,
    private val failure: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // Filled in by the loader; cleared once the photo has been handed over.
        val file = Ref.ObjectRef<File?>()
        try {
            try {
                // The export is expected to set file.element. If it does not, checkNotNull throws
                // IllegalStateException, and the generic catch turns that into the image error.
                withContext(Dispatchers.IO) { exportPickedPhoto(context, uri, file, aspect) }
                usePhoto(
                    heldFile,
                    value,
                    previewPath,
                    original,
                    crop,
                    draft,
                    snapshot,
                    chat,
                    bases,
                    succeeded,
                    failure,
                    checkNotNull(file.element),
                    uri,
                    null,
                )
                // Ownership has passed to heldFile, so clearing the reference keeps finally from
                // deleting the file the draft now shows.
                file.element = null
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation working instead of reporting it as an
                // image error.
                throw error
            } catch (_: Exception) {
                failure.value = R.string.wallpaper_image_error
            }
        } finally {
            file.element?.delete()
            busy.value = false
        }
    }
}

/**
 * Makes the exported photo the new draft: the previous held file is deleted, the draft keeps its
 * colour but takes the photo, and the revisions it is based on are recorded so a later save can
 * detect a conflicting change.
 */
internal fun usePhoto(
    heldFile: Array<File?>,
    value: WallpaperDraft,
    previewPath: MutableState<String?>,
    original: MutableState<Uri?>,
    crop: MutableState<WallpaperCropFrame?>,
    draft: MutableState<WallpaperDraft>,
    snapshot: WallpaperSnapshot,
    chat: ChatWallpapers,
    bases: MutableState<WallpaperBases>,
    succeeded: MutableState<String?>,
    failure: MutableState<Int?>,
    file: File,
    uri: Uri,
    frame: WallpaperCropFrame?,
) {
    // The takeIf check skips deletion when the same file is installed again.
    heldFile[0]?.takeIf { it != file }?.delete()
    heldFile[0] = file
    previewPath.value = file.absolutePath
    original.value = uri
    // With no frame given, the crop is reset to no turns, zoom 1 and a centred focus.
    crop.value = frame ?: WallpaperCropFrame(turns = 0, zoom = 1f, focusX = 0.5f, focusY = 0.5f)
    // imageId is cleared so the inline data URL is the image source.
    draft.value = value.copy(imageId = null, imageData = "data:image/jpeg;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
    // A missing revision is recorded as 0L.
    bases.value = WallpaperBases(
        global = snapshot.global?.revision ?: 0L,
        personal = chat.personal?.revision ?: 0L,
        shared = chat.shared?.revision ?: 0L,
    )
    succeeded.value = null
    failure.value = null
}
