/*
 * Runs the crop save as a plain click callback. PhotoCropSaveAction only packs its state holders
 * and callbacks into one saveCrop call. saveCrop snapshots zoom and focus, sets busy, then in a
 * coroutine exports the file on the IO dispatcher, passes it to onCropped and reports the frame
 * with the current turn count. busy is cleared on every exit of that coroutine.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoCropSaveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val bitmapState: MutableState<Bitmap?>,
    private val zoom: MutableFloatState,
    private val focusX: MutableFloatState,
    private val focusY: MutableFloatState,
    private val error: MutableState<Boolean>,
    private val onCropped: suspend (File) -> Unit,
    private val onFrameSaved: (WallpaperCropFrame?) -> Unit,
    private val context: Context,
    private val ratio: Float,
    private val avatar: Boolean,
    private val turns: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        saveCrop(
            scope = scope,
            busy = busy,
            bitmapState = bitmapState,
            zoom = zoom,
            focusX = focusX,
            focusY = focusY,
            error = error,
            onCropped = onCropped,
            onFrameSaved = onFrameSaved,
            context = context,
            ratio = ratio,
            avatar = avatar,
            turns = turns,
        )
    }
}

/**
 * Exports the frame held in the state holders, hands the file to onCropped and reports the frame.
 * A second call while busy does nothing; a failed export raises error and deletes the file.
 */
internal fun saveCrop(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    bitmapState: MutableState<Bitmap?>,
    zoom: MutableFloatState,
    focusX: MutableFloatState,
    focusY: MutableFloatState,
    error: MutableState<Boolean>,
    onCropped: suspend (File) -> Unit,
    onFrameSaved: (WallpaperCropFrame?) -> Unit,
    context: Context,
    ratio: Float,
    avatar: Boolean,
    turns: MutableIntState,
) {
    if (busy.value) return
    val source = bitmapState.value ?: return
    // Zoom and focus are read before launching, so edits made during the export do not change what
    // is saved or reported.
    val selection = CropSelection(zoom.floatValue, focusX.floatValue, focusY.floatValue)
    // busy is set synchronously before the launch, so a second tap returns at the first check
    // instead of starting another export.
    busy.value = true
    error.value = false
    scope.launch {
        var cropped: File? = null
        try {
            cropped = withContext(Dispatchers.IO) { saveCroppedFile(context, source, selection, ratio, avatar) }
            onCropped(checkNotNull(cropped))
            onFrameSaved(WallpaperCropFrame(turns.intValue, selection.zoom, selection.focusX, selection.focusY))
            // Once both callbacks return, cropped is cleared so finally keeps the file; any
            // earlier failure leaves it set and it is deleted.
            cropped = null
        } catch (cause: CancellationException) {
            // Cancellation is rethrown instead of setting the error flag, while finally still
            // deletes the file and clears busy.
            throw cause
        } catch (_: Exception) {
            error.value = true
        } finally {
            cropped?.delete()
            busy.value = false
        }
    }
}
