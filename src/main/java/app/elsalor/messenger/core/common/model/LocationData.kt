/*
 * Carries coordinates with an optional label and live-sharing expiry details.
 */
package app.elsalor.messenger.core.common.model

data class LocationData(
    val lat: Double,
    val lng: Double,
    val label: String? = null,
    val isLive: Boolean = false,
    val liveExpiresAt: String? = null,
    val updatedAt: String = "",
)
