/*
 * Builds ExoPlayer media source factories that read media through a disk cache kept for each media
 * kind. The first call for a kind opens that kind's SimpleCache in its cache directory and keeps
 * it in the map, so later calls for the same kind reuse it. Each call wraps a new network-capable
 * upstream in a CacheDataSource, so fetched data fills the cache and repeated plays can come from
 * disk.
 */
package app.elsalor.messenger.core.designsystem.component

import android.content.Context

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import app.elsalor.messenger.core.mediacache.CacheConfig
import app.elsalor.messenger.core.mediacache.MediaCacheDirectories
import app.elsalor.messenger.core.mediacache.MediaKind

import java.util.concurrent.ConcurrentHashMap

/**
 * Application-lifetime registry of [SimpleCache] instances, one per media
 * kind.
 */
private val mediaCaches = ConcurrentHashMap<MediaKind, SimpleCache>()

/**
 * Builds a [DefaultMediaSourceFactory] that resolves media URIs through
 * the per-kind disk cache.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun elsalorCachedMediaSourceFactory(context: Context, kind: MediaKind): DefaultMediaSourceFactory {
    val applicationContext = context.applicationContext
    val cache = mediaCaches.getOrPut(kind) {
        val dir = MediaCacheDirectories.kindCacheDir(applicationContext, kind)
        dir.mkdirs()
        // Least recently used data is evicted once the kind's limit is passed; a kind missing from
        // DEFAULT_KIND_LIMITS gets Long.MAX_VALUE, so nothing is evicted.
        SimpleCache(
            dir,
            LeastRecentlyUsedCacheEvictor(CacheConfig.DEFAULT_KIND_LIMITS[kind] ?: Long.MAX_VALUE),
            StandaloneDatabaseProvider(applicationContext),
        )
    }
    // Serves cache misses; http(s) URIs go to the HTTP factory, which follows cross-protocol
    // redirects and allows 15 s to connect and 30 s per read.
    val upstream = DefaultDataSource.Factory(
        applicationContext,
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000),
    )
    val cacheFactory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstream)
        // Fall back to the upstream source when the cache fails.
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    return DefaultMediaSourceFactory(cacheFactory)
}
