/*
 * Loads a caller's avatar with Coil and derives a tint colour for the call card from it.
 * rememberCallAvatar builds a 192-pixel software-bitmap request and, on success, hands a 48x48
 * copy of the image to dominantAvatarColor; otherwise the tint comes from a hash of the identity.
 * CallAvatar shows the image once the painter reports Success and shows up to two initials until
 * then.
 */
package app.elsalor.messenger.feature.calls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.rememberElsalorImageLoader
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlin.math.max
import kotlin.math.min

@Composable
fun rememberCallAvatar(
    url: String?,
    identity: String,
): Pair<AsyncImagePainter, Color> {
    val fallback = callCardFallbackColor(identity)
    // Keyed on url and identity, so switching to another caller resets the tint to that caller's
    // fallback before the new load finishes.
    val tint = remember(url, identity) { mutableStateOf(fallback) }
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(url)
        .size(192)
        .allowHardware(false)
        .build()
    // The painter also displays this drawable, so its bounds are saved and restored around the
    // 48x48 draw. The small copy caps the colour scan at 2304 pixels.
    val painter = rememberAsyncImagePainter(
        model = request,
        imageLoader = rememberElsalorImageLoader(),
        onSuccess = { success ->
            val thumbHost = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
            val drawable = success.result.drawable
            val saved = Rect(drawable.bounds)
            drawable.setBounds(0, 0, 48, 48)
            drawable.draw(Canvas(thumbHost))
            drawable.bounds = saved
            tint.value = dominantAvatarColor(thumbHost) ?: callCardFallbackColor(identity)
            thumbHost.recycle()
        },
        onError = { tint.value = callCardFallbackColor(identity) },
    )
    // The tint is read from state here, so callers recompose with the new colour when a load
    // callback sets it.
    return painter to tint.value
}

@Composable
fun CallAvatar(
    name: String,
    painter: AsyncImagePainter,
    modifier: Modifier = Modifier,
    decorated: Boolean = true,
) {
    Box(
        modifier = modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(if (decorated) Color.White.copy(alpha = 0.20f) else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, after an error, or with a null url, the initials are shown instead.
        if (painter.state is AsyncImagePainter.State.Success) {
            Image(
                painter = painter,
                contentDescription = name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // For example, "  ada  lovelace byron" gives "AL", and a blank name gives an empty
            // string, which is shown as "?".
            val initials = name
                .trim()
                .split(Regex("\\s+"))
                .filter(String::isNotEmpty)
                .take(2)
                .joinToString("") { part -> part.take(1).uppercase() }
            Text(
                text = initials.ifEmpty { "?" },
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFF111827),
            )
        }
    }
}

// Buckets colourful, opaque pixels by hue (15° steps) and returns the softened average of the fullest bucket.
private fun dominantAvatarColor(bitmap: Bitmap): Color? {
    val counts = IntArray(24)
    val red = IntArray(24)
    val green = IntArray(24)
    val blue = IntArray(24)
    val hueScratch = FloatArray(3)
    for (y in 0 until bitmap.height) {
        for (x in 0 until bitmap.width) {
            val pixel = bitmap.getPixel(x, y)
            val r = AndroidColor.red(pixel)
            val g = AndroidColor.green(pixel)
            val b = AndroidColor.blue(pixel)
            val maxChannel = max(r, max(g, b))
            val minChannel = min(r, min(g, b))
            val saturated = maxChannel - minChannel >= 28
            val legible = maxChannel >= 40 && minChannel <= 225
            // Skips pixels that are mostly transparent, close to grey, too dark or too pale, so
            // backgrounds and skin-neutral areas do not dominate.
            if (AndroidColor.alpha(pixel) < 128 || !saturated || !legible) continue
            AndroidColor.RGBToHSV(r, g, b, hueScratch)
            // For example, a hue of 200 falls in bucket 13. The clamp keeps any hue at 360 or
            // above inside the 24 buckets.
            val bucket = (hueScratch[0] / 15f).toInt().coerceIn(0, counts.size - 1)
            counts[bucket]++
            red[bucket] += r
            green[bucket] += g
            blue[bucket] += b
        }
    }
    // On ties, maxBy keeps the lowest bucket.
    val top = counts.indices.maxBy { counts[it] }
    if (counts[top] == 0) return null
    // Averages the bucket's channel and blends it 35% toward white, since 89.25 is 0.35 × 255. For
    // example, an average of 200 becomes 219.
    fun soften(sum: Int): Int = (sum.toFloat() / counts[top] * 0.65f + 89.25f).toInt()
    return Color(soften(red[top]), soften(green[top]), soften(blue[top]))
}

private fun callCardFallbackColor(identity: String): Color {
    // Masking the sign bit keeps the remainder non-negative. For example, a hash code of -1
    // becomes 2147483647, which gives a hue of 127.
    val hue = ((identity.hashCode() and 0x7fffffff) % 360).toFloat()
    return Color.hsl(hue, 0.42f, 0.62f)
}
