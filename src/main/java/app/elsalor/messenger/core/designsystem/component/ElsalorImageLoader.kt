package app.elsalor.messenger.core.designsystem.component

import android.content.Context
import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import app.elsalor.messenger.core.mediacache.MediaCacheDirectories
import app.elsalor.messenger.core.mediacache.MediaKind

import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy

/**
 * Application-wide Coil image loader.
 *
 * Memory cache: capped at 25 % of the app's available memory.
 *
 * Disk cache: 256 MiB under the image media cache directory.
 *
 * Animated GIF support: [ImageDecoderDecoder] on Android P+ (SDK 28),
 * [GifDecoder] on older devices. Only one of the two decoders is registered.
 */
private fun Context.buildElsalorImageLoader(): ImageLoader {
    // The loader lives in a process-wide field, so it holds the application context rather than
    // whichever context first asked for it.
    val context = applicationContext
    return ImageLoader.Builder(context)
        .components {
            // ImageDecoderDecoder needs API 28; older devices use GifDecoder.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .memoryCache {
            MemoryCache.Builder(context)
                .maxSizePercent(0.25)
                .build()
        }
        .diskCache {
            // 256 × 1024 × 1024 = 268,435,456 bytes; the L suffix keeps the product a Long.
            DiskCache.Builder()
                .directory(MediaCacheDirectories.kindCacheDir(context, MediaKind.Image))
                .maxSizeBytes(256L * 1024 * 1024)
                .build()
        }
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .respectCacheHeaders(false)
        .crossfade(true)
        .build()
}

private object ElsalorImageLoaderLock

@Volatile
private var sharedImageLoader: ImageLoader? = null

@Composable
fun rememberElsalorImageLoader(): ImageLoader {
    val context = LocalContext.current
    return remember {
        // Double-checked: the volatile read skips the lock once a loader exists. The second check
        // under the lock stops two first callers from each building a loader.
        sharedImageLoader ?: synchronized(ElsalorImageLoaderLock) {
            sharedImageLoader ?: context.buildElsalorImageLoader().also {
                sharedImageLoader = it
            }
        }
    }
}
