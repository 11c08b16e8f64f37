/*
 * Builds media cache file paths: a cache tree under the app's cacheDir, which the system may
 * clear, and a persistent tree under filesDir, each with one subfolder per MediaKind.
 */
package app.elsalor.messenger.core.mediacache

import android.content.Context
import java.io.File

object MediaCacheDirectories {
    const val CACHE_ROOT = "media"
    const val PERSISTENT_ROOT = "media_persistent"

    /**
     * Goes through applicationContext, so any Context passed in gives the same app-wide directory.
     */
    fun cacheRoot(context: Context): File = context.applicationContext.cacheDir.resolve(CACHE_ROOT)

    fun persistentRoot(context: Context): File = context.applicationContext.filesDir.resolve(PERSISTENT_ROOT)

    /**
     * For MediaKind.Video this gives cacheDir/media/video; only the path is built, and no
     * directory is created.
     */
    fun kindCacheDir(context: Context, kind: MediaKind): File = cacheRoot(context).resolve(kind.directoryName)

    fun persistentKindDir(context: Context, kind: MediaKind): File = persistentRoot(context).resolve(kind.directoryName)
}
