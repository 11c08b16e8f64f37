/*
 * Contract for watching and changing media cache settings: config is a flow of CacheConfig, and
 * the suspend setters each take one setting's new value.
 */
package app.elsalor.messenger.core.mediacache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface MediaCacheConfigStore {
    val config: Flow<CacheConfig>

    /**
     * Suspends until config emits, then returns that first value and stops collecting.
     */
    suspend fun current(): CacheConfig = config.first()

    suspend fun setMaxBytes(bytes: Long)

    suspend fun setMaxAgeDays(days: Int?)

    suspend fun setKindMaxBytes(kind: MediaKind, bytes: Long)

    suspend fun setAutoCleanOnLowSpace(enabled: Boolean)

    suspend fun setCacheOnlyOnWifi(enabled: Boolean)
}
