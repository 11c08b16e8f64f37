/*
 * Stores media on disk under a 32-character hex key cut from the SHA-256 of the source URL, with
 * one directory pair per MediaKind and a JSON ".meta" sidecar next to each payload that records
 * URL, MIME type, kind and access times. A get first looks up any existing file, then lets one
 * coroutine per kind and key copy or download the source while concurrent callers await the same
 * deferred. Writes go to a ".partial" temp file that is renamed into place, and only then is the
 * sidecar written. Totals are memoized in cachedStats, and writes, touches, clears and evictions
 * reset it to null. Eviction drops entries by age, then by per-kind byte limits, then by the
 * overall limit, oldest access first.
 */
package app.elsalor.messenger.core.mediacache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * configProvider is invoked again for each stats rebuild, eviction pass and network download
 * check, so changes to the stored config apply without recreating the cache.
 */
class DiskMediaCache(
    context: Context,
    private val configProvider: suspend () -> CacheConfig = {
        DataStoreMediaCacheConfigStore(context).current()
    }
) : MediaCache {
    // Holds the application context so that an Activity passed as context is not retained by the
    // cache.
    private val appContext = context.applicationContext
    // Keyed by "kind:hash". An entry exists only while its fetch runs, and the finally block in
    // get removes it.
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<File>>()

    // Null means stale. Any change to files or metadata sets it back to null so the next stats
    // call rescans the disk.
    @Volatile
    private var cachedStats: CacheStats? = null

    override suspend fun get(url: String, kind: MediaKind): File {
        // getCached searches every kind's directories, so a file cached under another kind is
        // returned and touched here.
        getCached(url)?.let { cached ->
            touchEntry(cached, url, kind)
            return cached
        }
        // Concurrent requests for the same media share a single fetch.
        val flightKey = "${kind.name}:${sha256CacheKey(url)}"
        val deferred = CompletableDeferred<File>()
        // putIfAbsent is atomic: only the first caller runs the fetch. The others await its
        // deferred, and they receive its exception if the fetch fails.
        val existing = inFlight.putIfAbsent(flightKey, deferred)
        if (existing != null) {
            return existing.await()
        }
        try {
            val file = withContext(Dispatchers.IO) {
                // Checked again on the IO thread because another fetch may have finished between
                // the fast path above and claiming the flight key.
                val exactCached = findCachedFile(url)
                if (exactCached != null) {
                    touchEntry(exactCached, url, kind)
                    return@withContext exactCached
                }
                ensureDownloadAllowed(url)
                // Unlike put, a fetch here does not run evictIfOverLimit, so the cache can exceed
                // its limits until the next put or explicit eviction.
                copySourceToCache(url, kind, mimeType = null)
            }
            deferred.complete(file)
            return file
        } catch (throwable: Throwable) {
            deferred.completeExceptionally(throwable)
            throw throwable
        } finally {
            // The two-argument remove deletes the key only while it still maps to this call's
            // deferred.
            inFlight.remove(flightKey, deferred)
        }
    }

    override suspend fun put(url: String, inputStream: InputStream, kind: MediaKind, mimeType: String?) {
        withContext(Dispatchers.IO) {
            writeStreamToCache(url, inputStream, kind, mimeType)
            cachedStats = null
            evictIfOverLimit()
        }
    }

    override fun getCached(url: String): File? {
        return findCachedFile(url)
    }

    override suspend fun stats(): CacheStats = withContext(Dispatchers.IO) {
        cachedStats?.let { return@withContext it }
        val config = configProvider()
        val stats = buildStats(config)
        cachedStats = stats
        stats
    }

    // Deletes both the regular and persistent directory of each selected kind, or of all kinds
    // when kind is null.
    override suspend fun clear(kind: MediaKind?) = withContext(Dispatchers.IO) {
        val kinds = kind?.let { listOf(it) } ?: MediaKind.entries
        kinds.forEach { item ->
            MediaCacheDirectories.kindCacheDir(appContext, item).deleteRecursively()
            MediaCacheDirectories.persistentKindDir(appContext, item).deleteRecursively()
        }
        cachedStats = null
        Unit
    }

    override suspend fun evictIfOverLimit() = withContext(Dispatchers.IO) {
        val config = configProvider()
        val now = System.currentTimeMillis()
        var entries = scanEntries()

        // With maxAgeDays = 7, expiryTime is now minus 604,800,000 ms. Entries last accessed
        // before that are deleted, then the disk is rescanned so the limits below see only what
        // remains.
        config.maxAgeDays?.let { maxAgeDays ->
            val expiryTime = now - maxAgeDays * MILLIS_PER_DAY
            entries.filter { it.lastAccessAt < expiryTime }.forEach { it.delete() }
            entries = scanEntries()
        }

        MediaKind.entries.forEach { kind ->
            val limit = config.maxBytesFor(kind)
            // Long.MAX_VALUE marks a kind without a byte limit.
            if (limit != Long.MAX_VALUE) {
                evictEntriesToLimit(entries.filter { it.kind == kind }, limit)
            }
        }
        // Rescanned because the per-kind pass may have deleted files that the overall limit would
        // otherwise count again.
        entries = scanEntries()
        if (config.maxBytes != Long.MAX_VALUE) {
            evictEntriesToLimit(entries, config.maxBytes)
        }
        cachedStats = null
    }

    private fun ensureDownloadAllowed(url: String) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.US)
        val isNetwork = scheme == "http" || scheme == "https"
        // Only http and https sources are subject to the Wi-Fi rule. runBlocking blocks the
        // calling IO thread until the config is loaded.
        if (isNetwork && runCatchingBlocking { configProvider() }.cacheOnlyOnWifi && !isWifiConnected()) {
            throw IOException("Загрузка медиа разрешена только по Wi-Fi.")
        }
    }

    // Returns false when the service, active network or capabilities are unavailable, so a
    // Wi-Fi-only config then rejects network downloads.
    private fun isWifiConnected(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun copySourceToCache(url: String, kind: MediaKind, mimeType: String?): File {
        val uri = Uri.parse(url)
        // A missing or unrecognized scheme falls through to else, which treats the whole URL as a
        // local file path.
        return when (uri.scheme?.lowercase(Locale.US)) {
            "file" -> {
                val source = File(uri.path ?: throw IOException("Не удалось определить исходное медиа."))
                source.inputStream().use { input -> writeStreamToCache(url, input, kind, mimeType) }
            }

            "http", "https" -> {
                downloadRemoteToCache(url, kind, mimeType)
            }

            "content", "android.resource" -> {
                // openInputStream can return null, which is turned into an IOException.
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    writeStreamToCache(url, input, kind, mimeType)
                } ?: throw IOException("Не удалось открыть исходное медиа.")
            }

            else -> {
                val source = File(url)
                source.inputStream().use { input -> writeStreamToCache(url, input, kind, mimeType) }
            }
        }
    }

    private fun downloadRemoteToCache(url: String, kind: MediaKind, mimeType: String?): File {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Server returned HTTP $code.")
            // For "image/png; charset=x" this yields "image/png". A missing or blank header falls
            // back to the caller's mimeType.
            val responseMimeType = connection.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotBlank() } ?: mimeType
            return connection.inputStream.use { input -> writeStreamToCache(url, input, kind, responseMimeType) }
        } finally {
            connection.disconnect()
        }
    }

    // The cache file name depends on the chosen extension, but findCachedFile matches only the
    // "hash." prefix, so the entry is found whatever extension was picked.
    private fun writeStreamToCache(url: String, inputStream: InputStream, kind: MediaKind, mimeType: String?): File {
        val kindDir = MediaCacheDirectories.kindCacheDir(appContext, kind).apply { mkdirs() }
        val targetFile = kindDir.resolve("${sha256CacheKey(url)}.${extensionFor(url, kind, mimeType)}")
        val tempFile = kindDir.resolve("${targetFile.name}.partial")
        try {
            // If the copy fails, the partial temp file is deleted, so no half-written payload is
            // left behind.
            FileOutputStream(tempFile).use { output ->
                inputStream.copyTo(output)
            }
        } catch (throwable: Throwable) {
            tempFile.delete()
            throw throwable
        }
        // The existing target is deleted first because File.renameTo may fail when the destination
        // already exists, depending on the platform.
        if (targetFile.exists() && !targetFile.delete()) {
            tempFile.delete()
            throw IOException("Не удалось заменить файл в кэше.")
        }
        if (!tempFile.renameTo(targetFile)) {
            tempFile.delete()
            throw IOException("Не удалось завершить сохранение файла в кэше.")
        }
        val now = System.currentTimeMillis()
        // The sidecar is written after the rename, so its size field reflects the final payload.
        // createdAt and lastAccessAt both start at now.
        writeMetadata(targetFile, url, mimeType, kind, now, now)
        cachedStats = null
        return targetFile
    }

    // Keeps the stored url, kind and createdAt when a sidecar exists. mimeType comes only from the
    // sidecar, so it is null when none can be read.
    private fun touchEntry(file: File, url: String, kind: MediaKind) {
        val now = System.currentTimeMillis()
        file.setLastModified(now)
        val existing = readMetadata(file)
        writeMetadata(
            cacheFile = file,
            url = existing?.url ?: url,
            mimeType = existing?.mimeType,
            kind = existing?.kind ?: kind,
            createdAt = existing?.createdAt ?: now,
            lastAccessAt = now
        )
        cachedStats = null
    }

    private fun findCachedFile(url: String): File? {
        val key = sha256CacheKey(url)
        // Walks the directories of each kind in turn and stops at the first payload whose name
        // starts with the key and a dot.
        return MediaKind.entries.asSequence()
            .flatMap { kind ->
                sequenceOf(
                    MediaCacheDirectories.kindCacheDir(appContext, kind),
                    MediaCacheDirectories.persistentKindDir(appContext, kind)
                )
            }
            .flatMap { root ->
                walkCacheFiles(root)
            }
            .firstOrNull { file -> file.name.startsWith("$key.") && isCachePayloadFile(file) }
    }

    private fun buildStats(config: CacheConfig): CacheStats {
        val entries = scanEntries()
        // Groups by the kind recorded in metadata, which may differ from the directory the file
        // sits in.
        val byKind = MediaKind.entries.associateWith { kind ->
            val kindEntries = entries.filter { it.kind == kind }
            CacheCategoryStats(bytes = kindEntries.sumOf { it.bytes }, count = kindEntries.size)
        }
        return CacheStats(
            totalBytes = byKind.values.sumOf { it.bytes },
            totalFiles = byKind.values.sumOf { it.count },
            byKind = byKind,
            maxBytes = config.maxBytes
        )
    }

    // Kind comes from the sidecar, otherwise from the directory. lastAccessAt comes from the
    // sidecar, otherwise from the file's modification time.
    private fun scanEntries(): List<CacheEntry> {
        return MediaKind.entries.flatMap { kind ->
            val roots = listOf(
                MediaCacheDirectories.kindCacheDir(appContext, kind),
                MediaCacheDirectories.persistentKindDir(appContext, kind)
            )
            roots.flatMap { root ->
                walkCacheFiles(root).map { file ->
                val metadata = readMetadata(file)
                CacheEntry(
                    file = file,
                    kind = metadata?.kind ?: kind,
                    bytes = file.length(),
                    lastAccessAt = metadata?.lastAccessAt ?: file.lastModified()
                )
                }.toList()
            }
        }
    }

    // With entries of 40, 30 and 50 MB ordered from oldest access and a limit of 70 MB, the total
    // of 120 drops to 80 after the 40 MB entry and to 50 after the 30 MB entry, and the 50 MB
    // entry is kept.
    private fun evictEntriesToLimit(entries: List<CacheEntry>, maxBytes: Long) {
        var total = entries.sumOf { it.bytes }
        if (total <= maxBytes) return
        entries.sortedBy { it.lastAccessAt }.forEach { entry ->
            if (total <= maxBytes) return
            total -= entry.bytes
            entry.delete()
        }
    }

    private fun writeMetadata(
        cacheFile: File,
        url: String,
        mimeType: String?,
        kind: MediaKind,
        createdAt: Long,
        lastAccessAt: Long
    ) {
        // org.json's put with a null value removes the key, so "mime" is absent when mimeType is
        // null. readMetadata then reads a blank string and maps it back to null.
        val json = JSONObject()
            .put("url", url)
            .put("mime", mimeType)
            .put("size", cacheFile.length())
            .put("createdAt", createdAt)
            .put("lastAccessAt", lastAccessAt)
            .put("kind", kind.name)
        metadataFile(cacheFile).writeText(json.toString())
    }

    private fun readMetadata(cacheFile: File): CacheMetadata? {
        val meta = metadataFile(cacheFile)
        if (!meta.exists()) return null
        // A missing or unparsable sidecar yields null, and callers then fall back to file
        // attributes.
        return runCatching {
            val json = JSONObject(meta.readText())
            CacheMetadata(
                url = json.optString("url"),
                mimeType = json.optString("mime").takeIf { it.isNotBlank() && it != "null" },
                size = json.optLong("size", cacheFile.length()),
                createdAt = json.optLong("createdAt", cacheFile.lastModified()),
                lastAccessAt = json.optLong("lastAccessAt", cacheFile.lastModified()),
                kind = json.optString("kind").takeIf { it.isNotBlank() }?.let { raw ->
                    runCatching { MediaKind.valueOf(raw) }.getOrNull()
                }
            )
        }.getOrNull()
    }

    // "abc.jpg" gets the sidecar "abc.jpg.meta" in the same directory.
    private fun metadataFile(cacheFile: File): File {
        return (cacheFile.parentFile ?: MediaCacheDirectories.cacheRoot(appContext))
            .resolve("${cacheFile.name}.meta")
    }

    private fun walkCacheFiles(root: File): Sequence<File> {
        if (!root.exists()) return emptySequence()
        // Walks subdirectories too and returns only payloads, skipping sidecars, temp files,
        // journals and lock files.
        return root.walkTopDown().filter { file -> file.isFile && isCachePayloadFile(file) }
    }

    private fun isCachePayloadFile(file: File): Boolean {
        return !file.name.endsWith(".meta") &&
            !file.name.endsWith(".partial") &&
            file.name != "journal" &&
            !file.name.endsWith(".lock")
    }

    private fun extensionFor(url: String, kind: MediaKind, mimeType: String?): String {
        val fromMime = mimeType
            ?.takeIf { it.isNotBlank() && it != "*/*" }
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.takeIf { it.isNotBlank() }
        if (fromMime != null) return fromMime
        val fromUrl = runCatching { MimeTypeMap.getFileExtensionFromUrl(url) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.lowercase(Locale.US)
        if (fromUrl != null) return fromUrl
        return when (kind) {
            MediaKind.Image, MediaKind.Sticker -> "jpg"
            MediaKind.Video -> "mp4"
            MediaKind.Voice -> "m4a"
            MediaKind.Audio -> "m4a"
            MediaKind.Document, MediaKind.Other -> "bin"
        }
    }

    private fun sha256CacheKey(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, so take(32) keeps the first 16 bytes of the digest.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }.take(32)
    }

    private fun runCatchingBlocking(block: suspend () -> CacheConfig): CacheConfig {
        return runBlocking { block() }
    }

    private data class CacheMetadata(
        val url: String,
        val mimeType: String?,
        val size: Long,
        val createdAt: Long,
        val lastAccessAt: Long,
        val kind: MediaKind?
    )

    private data class CacheEntry(
        val file: File,
        val kind: MediaKind,
        val bytes: Long,
        val lastAccessAt: Long
    ) {
        /**
         * Removes the payload together with its sidecar.
         */
        fun delete() {
            file.delete()
            file.parentFile?.resolve("${file.name}.meta")?.delete()
        }
    }

    private companion object {
        const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
    }
}
