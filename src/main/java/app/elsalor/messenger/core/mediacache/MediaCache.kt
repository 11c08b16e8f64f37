package app.elsalor.messenger.core.mediacache

import java.io.File
import java.io.InputStream

/**
 * Disk cache for media blobs.
 */
interface MediaCache {
    /**
     * Return a [File] for the cached [url], or null if not present.
     */
    fun getCached(url: String): File?

    /**
     * Write a blob to the cache under [url].
     *
     * @param url the key under which the blob is stored.
     * @param inputStream the source bytes.
     * @param kind the kind of media being stored.
     * @param mimeType the MIME type of the blob.
     */
    suspend fun put(
        url: String,
        inputStream: InputStream,
        kind: MediaKind,
        mimeType: String?,
    )

    /**
     * Return the file for [url].
     */
    suspend fun get(
        url: String,
        kind: MediaKind,
    ): File

    /**
     * Clear the whole cache, or only entries of one [kind].
     */
    suspend fun clear(kind: MediaKind? = null)

    /**
     * Current cache statistics.
     */
    suspend fun stats(): CacheStats

    /**
     * Perform one eviction pass against the current config.
     */
    suspend fun evictIfOverLimit()
}
