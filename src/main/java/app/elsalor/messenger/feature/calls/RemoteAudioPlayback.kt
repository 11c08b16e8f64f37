/*
 * Pushes per-peer volume and mute levels onto remote audio tracks of any type through setVolume.
 * Each update, setSuppressed and setLevel call re-applies every current track, and only changed
 * values are sent.
 */
package app.elsalor.messenger.feature.calls

import java.util.IdentityHashMap

class RemoteAudioPlayback<T>(
    private val setVolume: (T, Double) -> Unit,
    private val failed: (Exception) -> Unit = {},
) {
    private data class Level(
        val volume: Double = 1.0,
        val muted: Boolean = false,
    )

    private val levels = linkedMapOf<RemoteAudioKey, Level>()
    // Keyed by object identity, so two distinct track objects that compare equal each keep their
    // own last applied volume.
    private val applied = IdentityHashMap<T, Double>()
    private var tracks: List<Pair<RemoteAudioKey, T>> = emptyList()
    private var suppressed = false

    /** Tracks no longer present are forgotten, so a re-added track gets its level applied again. */
    fun update(current: List<Pair<RemoteAudioKey, T>>) {
        tracks = current
        // Forgetting removed tracks makes a track that is added back receive its volume again.
        applied.keys.removeAll { track -> current.none { it.second === track } }
        apply()
    }

    /** Suppression silences every track regardless of the per-peer levels. */
    fun setSuppressed(value: Boolean) {
        suppressed = value
        apply()
    }

    fun setLevel(key: RemoteAudioKey, volume: Double, muted: Boolean) {
        // A NaN, infinite or out-of-range volume throws before the level is stored.
        require(volume.isFinite() && volume in 0.0..1.0)
        levels[key] = Level(volume, muted)
        apply()
    }

    private fun apply() {
        tracks.forEach { (key, track) ->
            val level = levels[key] ?: Level()
            // A level of 0.6 gives 0.6, muted or suppressed gives 0.0, and a key with no level
            // gives 1.0.
            val next = if (suppressed || level.muted) 0.0 else level.volume
            if (applied[track] == next) return@forEach
            // A volume is recorded only after setVolume succeeds, so the next apply retries a
            // failed track.
            try {
                setVolume(track, next)
                applied[track] = next
            } catch (exception: Exception) {
                failed(exception)
            }
        }
    }

    // Sends no volume to the tracks and leaves the suppressed flag unchanged.
    fun clear() {
        tracks = emptyList()
        applied.clear()
        levels.clear()
    }
}
