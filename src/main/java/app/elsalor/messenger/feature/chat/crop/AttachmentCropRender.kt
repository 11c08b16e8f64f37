package app.elsalor.messenger.feature.chat.crop

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlin.coroutines.cancellation.CancellationException

/**
 * Вызывает renderCroppedImage для текущих crop-инпутов и обрабатывает
 * результат: снимает флаг saving, при успехе отдаёт URI в onDone,
 * при ошибке вызывает onCancel.
 */
internal suspend fun renderAndReport(
    rectImg: Rect,
    rect: Rect,
    onDone: (Uri) -> Unit,
    fineAngle: MutableFloatState,
    context: Context,
    img: LoadedImage,
    fileNameHint: String,
    rotation90: MutableIntState,
    saving: MutableState<Boolean>,
    onCancel: () -> Unit,
) {
    val fine = fineAngle.floatValue
    val imgDispW = rectImg.right - rectImg.left
    val imgDispH = rectImg.bottom - rectImg.top
    val winW = rect.right - rect.left
    val winH = rect.bottom - rect.top
    // Computed from the fine angle, the displayed image size and the crop window size. For
    // example, rectImg 0,0,1080,720 gives 1080×720.
    val autoZoom = computeAutoZoom(fine, imgDispW, imgDispH, winW, winH)
    // runCatching catches every Throwable; cancellation is rethrown, any other failure ends in
    // onCancel.
    val result = runCatching {
        renderCroppedImage(
            context = context,
            baseBitmap = img.bitmap,
            rotation = rotation90.intValue,
            fineDegrees = fineAngle.floatValue,
            cropLeft = rect.left,
            cropTop = rect.top,
            rectWidth = rect.right - rect.left,
            rectHeight = rect.bottom - rect.top,
            displayLeft = rectImg.left,
            displayTop = rectImg.top,
            displayWidth = rectImg.right - rectImg.left,
            displayHeight = rectImg.bottom - rectImg.top,
            autoZoom = autoZoom,
            fileNameHint = fileNameHint,
        )
    }
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // Cleared before either callback runs, on both success and failure.
    saving.value = false
    // The error is logged; onCancel gets no cause.
    result.fold(onSuccess = onDone, onFailure = {
        Log.e("CropRender", "Failed to render cropped image", it)
        onCancel()
    })
}
