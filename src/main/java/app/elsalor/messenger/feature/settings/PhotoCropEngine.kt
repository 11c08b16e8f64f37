/*
 * Loads, reorients, rotates and exports the photos used by the crop screen. decode reads the
 * source three times: once for its size, once for its pixels at a reduced power-of-two sample
 * size, and once for its EXIF orientation, which it then applies. rotate adds user quarter turns.
 * export cuts out the CropSelection rectangle, scales it down to 1024 px for an avatar or 2048 px
 * otherwise, and writes it as a JPEG in the cache directory, deleting the file if any step fails.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object PhotoCropEngine {
    fun decode(context: Context, uri: Uri): Bitmap {
        // Each decoding pass consumes its stream, so every pass opens a fresh one from the
        // resolver.
        fun input() = context.contentResolver.openInputStream(uri) ?: error("Image unavailable")

        // The bounds-only pass reads the dimensions without allocating pixels, and a non-positive
        // result means the data was not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        input().use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = 1
        }
        // Double the sample size until the longest edge fits
        while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SOURCE_EDGE) {
            // For a 5000 × 3000 source, the sample size goes 1 → 2 (2500) → 4 (1250), which
            // decodes the image at 1250 × 750.
            options.inSampleSize *= 2
        }
        val decoded = input().use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: error("Invalid image")
        // Only an IOException falls back to normal orientation; any other exception from the EXIF
        // reader propagates.
        val orientation = try {
            input().use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // The rotation comes first and the mirror is applied after it, since postScale
            // composes after the rotation.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
        }
        if (matrix.isIdentity) return decoded
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was produced.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    fun rotate(bitmap: Bitmap, turns: Int): Bitmap {
        // Kotlin's remainder keeps the sign, so negative turns rotate counterclockwise: -1 gives
        // -90°.
        val quarter = turns % 4
        if (quarter == 0) return bitmap
        val matrix = Matrix().apply { postRotate(quarter * 90f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun export(
        context: Context,
        bitmap: Bitmap,
        selection: CropSelection,
        aspect: Float,
        avatar: Boolean
    ): File = synchronized(bitmap) {
        val bounds = selection.bounds(bitmap.width, bitmap.height, aspect)
        val edge = if (avatar) 1024 else 2048
        // The scale never goes above 1, so crops are only ever shrunk. A 3000 × 2000 avatar crop
        // scales by 1024 / 3000, which gives 1024 × 683.
        val scale = min(1f, edge / max(bounds.width(), bounds.height()))
        val output = Bitmap.createBitmap(
            max(1, (bounds.width() * scale).roundToInt()),
            max(1, (bounds.height() * scale).roundToInt()),
            Bitmap.Config.ARGB_8888
        )
        val directory = File(context.cacheDir, "attachments/crops").apply { mkdirs() }
        val file = File.createTempFile("crop-", ".jpg", directory)
        try {
            val canvas = Canvas(output)
            // JPEG has no alpha channel, so transparent pixels are painted over white rather than
            // left undefined.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(
                bitmap,
                bounds.toIntegerRect(bitmap.width, bitmap.height),
                Rect(0, 0, output.width, output.height),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
            // A false return from compress becomes an IllegalStateException, which the catch block
            // turns into a file deletion.
            file.outputStream().use { stream ->
                check(output.compress(Bitmap.CompressFormat.JPEG, 92, stream))
            }
            file
        } catch (error: Throwable) {
            file.delete()
            throw error
        } finally {
            // Only the temporary output is recycled; the caller keeps ownership of the source
            // bitmap.
            output.recycle()
        }
    }

    /**
     * Flooring the start and ceiling the end widens the rectangle to cover partial pixels. The
     * clamps keep it inside the bitmap and at least one pixel wide.
     */
    private fun RectF.toIntegerRect(width: Int, height: Int): Rect {
        val left = floor(this.left).toInt().coerceIn(0, width - 1)
        val top = floor(this.top).toInt().coerceIn(0, height - 1)
        val right = ceil(this.right).toInt().coerceIn(1, width)
        val bottom = ceil(this.bottom).toInt().coerceIn(1, height)
        return Rect(left, top, right, bottom)
    }

    private const val MAX_SOURCE_EDGE = 2048
}
