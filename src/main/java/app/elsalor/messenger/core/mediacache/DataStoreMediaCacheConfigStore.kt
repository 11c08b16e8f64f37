/*
 * Stores media cache settings in a Preferences DataStore reached through the application context,
 * and exposes them as a Flow of CacheConfig. Reads fill every missing key with a default. Each
 * setter edits a single key, and the config flow then emits again with the new value.
 */
package app.elsalor.messenger.core.mediacache

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStoreMediaCacheConfigStore(
    context: Context,
) : MediaCacheConfigStore {
    private val dataStore = context.applicationContext.mediaCacheDataStore

    /**
     * A kind's limit is its stored value if there is one, otherwise that kind's default, otherwise
     * Long.MAX_VALUE, so a kind with neither gets no practical cap.
     */
    override val config: Flow<CacheConfig> =
        dataStore.data.map { prefs ->
            val kindLimits =
                MediaKind.entries.associateWith { kind ->
                    prefs[MediaCachePreferences.kindMaxBytes(kind)] ?: CacheConfig.DEFAULT_KIND_LIMITS[kind] ?: Long.MAX_VALUE
                }
            // A stored negative value means "no age limit"; a missing value falls back to 30 days.
            val maxAgeDays =
                when (val raw = prefs[MediaCachePreferences.maxAgeDays]) {
                    null -> 30
                    else -> if (raw < 0) null else raw
                }
            CacheConfig(
                maxBytes = prefs[MediaCachePreferences.maxBytes] ?: CacheConfig.DEFAULT_MAX_BYTES,
                maxAgeDays = maxAgeDays,
                autoCleanOnLowSpace =
                    prefs[MediaCachePreferences.autoCleanOnLowSpace] ?: true,
                cacheOnlyOnWifi =
                    prefs[MediaCachePreferences.cacheOnlyOnWifi] ?: false,
                kindMaxBytes = kindLimits,
            )
        }

    override suspend fun setMaxBytes(bytes: Long) {
        // Negative sizes are clamped before storing; for example, -5 is saved as 0.
        dataStore.edit { it[MediaCachePreferences.maxBytes] = bytes.coerceAtLeast(0L) }
    }

    override suspend fun setKindMaxBytes(
        kind: MediaKind,
        bytes: Long,
    ) {
        dataStore.edit { it[MediaCachePreferences.kindMaxBytes(kind)] = bytes.coerceAtLeast(0L) }
    }

    override suspend fun setCacheOnlyOnWifi(enabled: Boolean) {
        dataStore.edit { it[MediaCachePreferences.cacheOnlyOnWifi] = enabled }
    }

    override suspend fun setAutoCleanOnLowSpace(enabled: Boolean) {
        dataStore.edit { it[MediaCachePreferences.autoCleanOnLowSpace] = enabled }
    }

    /**
     * null is stored as the sentinel -1.
     */
    override suspend fun setMaxAgeDays(days: Int?) {
        // Any negative day count also reads back as null, because config treats every negative as
        // no limit; for example, -3 behaves like null.
        dataStore.edit { it[MediaCachePreferences.maxAgeDays] = days ?: -1 }
    }
}
