package app.elsalor.messenger.core.mediacache

/**
 * User preferences for the cache, with per-category limits.
 *
 * @property maxBytes Global cap on the total cache size.
 * @property maxAgeDays Remove media not accessed within N days (null = disabled).
 * @property autoCleanOnLowSpace Clean aggressively when free space is low.
 * @property cacheOnlyOnWifi Do not store media loaded over mobile data.
 * @property kindMaxBytes Per-category size limits.
 */
data class CacheConfig(
    val maxBytes: Long = DEFAULT_MAX_BYTES,
    val maxAgeDays: Int? = DEFAULT_MAX_AGE_DAYS,
    val autoCleanOnLowSpace: Boolean = true,
    val cacheOnlyOnWifi: Boolean = false,
    val kindMaxBytes: Map<MediaKind, Long> = DEFAULT_KIND_LIMITS
) {
    /** Per-category cap for the given kind; no limit if the kind has none. */
    fun maxBytesFor(kind: MediaKind): Long = kindMaxBytes[kind] ?: Long.MAX_VALUE

    /**
     * Properties here initialize in declaration order, so DEFAULT_KIND_LIMITS must stay above
     * DEFAULT_MAX_BYTES, which sums it: 256+512+128+128+64+256+128 = 1472 MiB. NO_LIMIT equals the
     * fallback in maxBytesFor, so a kind missing from kindMaxBytes and one mapped to NO_LIMIT are
     * capped the same way.
     */
    companion object {
        /** 30 days. */
        const val DEFAULT_MAX_AGE_DAYS = 30

        /** Sentinel for "no cap". */
        const val NO_LIMIT: Long = Long.MAX_VALUE

        /** Default per-category limits (MiB). Total defaults to their sum. */
        val DEFAULT_KIND_LIMITS: Map<MediaKind, Long> = mapOf(
            MediaKind.Image to 256L * 1024 * 1024,
            MediaKind.Video to 512L * 1024 * 1024,
            MediaKind.Audio to 128L * 1024 * 1024,
            MediaKind.Voice to 128L * 1024 * 1024,
            MediaKind.Sticker to 64L * 1024 * 1024,
            MediaKind.Document to 256L * 1024 * 1024,
            MediaKind.Other to 128L * 1024 * 1024
        )

        /** Default global cap: sum of the per-kind limits. */
        val DEFAULT_MAX_BYTES: Long = DEFAULT_KIND_LIMITS.values.sum()
    }
}
