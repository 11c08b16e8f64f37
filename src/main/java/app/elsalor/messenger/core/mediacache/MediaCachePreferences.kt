/*
 * Holds the Preferences keys for the media cache settings: fixed keys for the global limits and
 * switches, plus a generated byte-limit key for every MediaKind.
 */
package app.elsalor.messenger.core.mediacache

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import java.util.Locale

internal object MediaCachePreferences {
    val maxBytes = longPreferencesKey("max_bytes")
    val maxAgeDays = intPreferencesKey("max_age_days")
    val autoCleanOnLowSpace = booleanPreferencesKey("auto_clean_on_low_space")
    val cacheOnlyOnWifi = booleanPreferencesKey("cache_only_on_wifi")

    /**
     * Lowercases with Locale.US so the key is the same under any device locale; MediaKind.Sticker
     * gives kind_sticker_max_bytes. The key comes from the enum constant name, so renaming a
     * constant changes its key.
     */
    fun kindMaxBytes(kind: MediaKind) = longPreferencesKey("kind_${kind.name.lowercase(Locale.US)}_max_bytes")
}
