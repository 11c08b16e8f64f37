package app.elsalor.messenger.feature.chat.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Rect
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A decoded image ready for cropping, already turned upright by its EXIF orientation. */
internal class LoadedImage(val bitmap: Bitmap)

private const val MAX_CROP_SOURCE_PX = 2048

/**
 * Decodes the image at [uri], downsampled so its longer side stays within 2048 px, and applies the
 * EXIF orientation so the bitmap is upright.
 */
internal suspend fun loadImageForCrop(context: Context, uri: Uri): LoadedImage = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns null; only a stream that can't be opened is an error.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit }
        ?: throw IOException("Cannot open $uri")
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $uri")
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_CROP_SOURCE_PX) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("Cannot decode $uri")
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(-90f); matrix.postScale(-1f, 1f) }
        else -> return@withContext LoadedImage(decoded)
    }
    LoadedImage(Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true))
}

/**
 * Zoom that keeps a [cropW]×[cropH] window inside a [stageW]×[stageH] image turned by
 * [angleDegrees] about its centre; never below 1.
 */
internal fun computeAutoZoom(angleDegrees: Float, stageW: Float, stageH: Float, cropW: Float, cropH: Float): Float {
    if (stageW <= 0f || stageH <= 0f) return 1f
    val rad = Math.toRadians(angleDegrees.toDouble())
    val c = abs(cos(rad)).toFloat()
    val s = abs(sin(rad)).toFloat()
    val needW = (cropW * c + cropH * s) / stageW
    val needH = (cropW * s + cropH * c) / stageH
    return max(1f, max(needW, needH))
}

/** Renders the crop shown on screen into a JPEG file and returns its content URI. */
internal suspend fun exportCroppedImage(
    context: Context,
    image: LoadedImage,
    rotation: Int,
    fineAngle: Float,
    imageRect: Rect,
    cropRect: Rect,
    fileNameHint: String,
): Uri = renderCroppedImage(
    context = context,
    baseBitmap = image.bitmap,
    rotation = rotation,
    fineDegrees = fineAngle,
    cropLeft = cropRect.left,
    cropTop = cropRect.top,
    rectWidth = cropRect.width,
    rectHeight = cropRect.height,
    displayLeft = imageRect.left,
    displayTop = imageRect.top,
    displayWidth = imageRect.width,
    displayHeight = imageRect.height,
    autoZoom = computeAutoZoom(fineAngle, imageRect.width, imageRect.height, cropRect.width, cropRect.height),
    fileNameHint = fileNameHint,
)

/**
 * Draws [baseBitmap] turned by [rotation] quarter turns the way the crop stage shows it (fitted
 * into the display rect, then zoomed and turned by [fineDegrees] about its centre), keeps the part
 * under the crop window at the bitmap's own resolution, and writes it to cache/attachments.
 */
internal suspend fun renderCroppedImage(
    context: Context,
    baseBitmap: Bitmap,
    rotation: Int,
    fineDegrees: Float,
    cropLeft: Float,
    cropTop: Float,
    rectWidth: Float,
    rectHeight: Float,
    displayLeft: Float,
    displayTop: Float,
    displayWidth: Float,
    displayHeight: Float,
    autoZoom: Float,
    fileNameHint: String,
): Uri = withContext(Dispatchers.Default) {
    val quarter = ((rotation % 4) + 4) % 4
    val turned = if (quarter == 0) baseBitmap else {
        Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.width, baseBitmap.height, Matrix().apply { postRotate(90f * quarter) }, true)
    }
    // Pixels of the turned bitmap per display pixel.
    val k = turned.width / displayWidth
    val outW = (rectWidth * k).roundToInt().coerceAtLeast(1)
    val outH = (rectHeight * k).roundToInt().coerceAtLeast(1)
    val cx = displayLeft + displayWidth / 2f
    val cy = displayTop + displayHeight / 2f
    val scale = displayWidth / turned.width
    val matrix = Matrix().apply {
        postScale(scale, scale)
        postTranslate(displayLeft, displayTop)
        postTranslate(-cx, -cy)
        postScale(autoZoom, autoZoom)
        postRotate(fineDegrees)
        postTranslate(cx, cy)
        postTranslate(-cropLeft, -cropTop)
        postScale(k, k)
    }
    val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
    Canvas(out).drawBitmap(turned, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "attachments").apply { mkdirs() }
        val base = fileNameHint.substringBeforeLast('.').ifBlank { "image" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = File(dir, "${base}_crop_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
