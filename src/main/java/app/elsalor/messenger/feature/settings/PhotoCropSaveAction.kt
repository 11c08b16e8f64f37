package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the crop editor state as a plain () -> Unit callback. It passes the state holders, not
 * their values, so saveCrop reads whatever busy, zoom, focus and turns hold when it runs, not when
 * this object was built.
 */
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
