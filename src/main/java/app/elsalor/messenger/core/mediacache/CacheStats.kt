package app.elsalor.messenger.core.mediacache

/**
 * Snapshot of the cache: overall size and breakdown by category.
 *
 * @property totalBytes All cached media.
 * @property totalFiles All cache files.
 * @property byKind Usage per [MediaKind].
 * @property maxBytes The configured cap.
 */
data class CacheStats(
    val totalBytes: Long,
    val totalFiles: Int,
    val byKind: Map<MediaKind, CacheCategoryStats>,
    val maxBytes: Long
)
