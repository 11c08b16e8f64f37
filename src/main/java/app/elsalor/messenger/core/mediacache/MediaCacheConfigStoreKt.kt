/*
 * Declares the Preferences DataStore named media_cache_settings as a Context extension property.
 */
@file:JvmName("MediaCacheConfigStoreKt")

package app.elsalor.messenger.core.mediacache

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.mediaCacheDataStore by preferencesDataStore(name = "media_cache_settings")
