package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import app.elsalor.messenger.core.common.model.resolveWallpaper
import app.elsalor.messenger.core.designsystem.theme.DeviceAppearance
import app.elsalor.messenger.core.designsystem.theme.LocalDeviceVisuals
import app.elsalor.messenger.core.designsystem.theme.LocalWallpaperController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Background painted behind a chat's messages. `chatId` and `direct` select
 * the wallpaper that applies to the chat.
 *
 * With a wallpaper controller (`LocalWallpaperController`) the wallpaper comes
 * from the synced wallpaper state; otherwise it falls back to the device-local
 * color/file in `LocalDeviceVisuals`. */
@Composable
fun ChatBackground(
    modifier: Modifier = Modifier,
    chatId: String? = null,
    direct: Boolean = true,
) {
    val context = LocalContext.current
    val controller = LocalWallpaperController.current
    if (controller != null) {
        val syncState by controller.state.collectAsState()
        val wallpaper = resolveWallpaper(
            snapshot = syncState.snapshot,
            chatId = chatId,
            direct = direct,
            device = syncState.deviceWallpapers,
        ).wallpaper
        // The key discards the remembered path and decoded bytes when the controller or wallpaper
        // image changes, so the previous wallpaper is not drawn in the meantime.
        key(controller, wallpaper?.imageId, wallpaper?.imageData) {
            // Wallpaper image (if any): fetch it to a local file path through the
            // controller, retrying every 15 seconds until it succeeds.
            val imageId = wallpaper?.imageId
            val path by produceState<String?>(null, controller, imageId) {
                // The loop below runs only while the value is null, so it must start cleared for
                // each new image id.
                value = null
                val id = imageId ?: return@produceState
                while (isActive && value == null) {
                    try {
                        value = controller.image(id)
                    } catch (error: CancellationException) {
                        // Rethrowing cancellation lets the producer stop when the key changes or
                        // the background leaves composition, instead of treating it as a failed
                        // fetch and retrying.
                        throw error
                    } catch (error: Exception) {
                        delay(15_000)
                    }
                }
            }
            val color = wallpaper?.color?.let {
                // parseColor throws on a malformed string; the theme background is used instead.
                runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
            }
            Box(
                modifier = modifier.background(
                    color ?: MaterialTheme.colorScheme.background,
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inline image data is a data URI; only the Base64 part after the comma is decoded.
                val inlineBytes = remember(wallpaper?.imageData) {
                    // Without a comma, substringAfter returns the whole string, so bare Base64 is
                    // decoded as well.
                    wallpaper?.imageData?.let { data ->
                        // The MIME decoder skips line breaks; undecodable data falls back to the color.
                        runCatching { Base64.getMimeDecoder().decode(data.substringAfter(',')) }.getOrNull()
                    }
                }
                // Inline image data has priority over the fetched file when both exist.
                (inlineBytes ?: path?.let { File(it) })?.let { model ->
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(model)
                            .size(2048)
                            .crossfade(false)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    } else {
        val settings = LocalDeviceVisuals.current
        // toInt() keeps the low 32 bits, which Color(Int) reads as ARGB, e.g. 0xFF112233 gives
        // opaque RGB 11 22 33.
        val color = settings.chatColor?.let { Color(it.toInt()) }
        Box(
            modifier = modifier.background(
                color ?: MaterialTheme.colorScheme.background,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // As in the synced branch, the image is decoded at a 2048 px size and cropped to fill
            // over the color.
            DeviceAppearance.wallpaperFile(context, settings)?.let { file ->
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(file)
                        .size(2048)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
