/*
 * Plays short call cue sounds with MediaPlayer, tracking each live player in an insertion-ordered
 * map with a two-second timeout runnable on the main looper. Completion, error, timeout, eviction
 * and release all end in finish, which removes the entry, cancels the timeout, releases the player
 * and runs the cue's callback. Once the map is empty, finish then fires the one-shot drained
 * callback set by finishCall.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

internal class CallCuePlayer(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val players = linkedMapOf<MediaPlayer, Runnable>()
    private var released = false
    private var drained: (() -> Unit)? = null

    @Synchronized
    fun play(cue: CallCue, completed: () -> Unit = {}) {
        if (released) {
            completed()
            return
        }
        var player: MediaPlayer? = null
        try {
            // At four live players the oldest, first in the linked map, is finished to make room.
            if (players.size >= 4) {
                finish(players.keys.first())
            }
            val active = MediaPlayer()
            player = active
            val guard = Runnable { finish(active, completed) }
            players[active] = guard
            active.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            context.resources.openRawResourceFd(cue.resource).use { asset ->
                active.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
            }
            active.isLooping = false
            active.setVolume(cue.volume, cue.volume)
            active.setOnPreparedListener { prepared ->
                synchronized(this) {
                    // Timeout, eviction or release may have finished this player before
                    // preparation ended.
                    if (players.containsKey(prepared)) {
                        runCatching { prepared.start() }.onFailure { finish(prepared, completed) }
                    }
                }
            }
            active.setOnCompletionListener { finish(it, completed) }
            active.setOnErrorListener { failed, _, _ ->
                finish(failed, completed)
                true
            }
            // Force the player to be released if it has not finished within two seconds.
            handler.postDelayed(guard, 2_000)
            active.prepareAsync()
        } catch (_: Exception) {
            player?.let { finish(it) }
            completed()
            notifyDrained()
        }
    }

    @Synchronized
    fun finishCall(cue: CallCue, completed: () -> Unit) {
        // Set before play so the cue's finish fires it; the later notifyDrained fires it at once
        // when no player is live, as after release.
        drained = completed
        play(cue)
        notifyDrained()
    }

    private fun notifyDrained() {
        if (players.isEmpty()) {
            drained?.also { drained = null }?.invoke()
        }
    }

    @Synchronized
    private fun finish(player: MediaPlayer, completed: () -> Unit = {}) {
        // Already-finished players return here, so the cue's callback runs at most once.
        val guard = players.remove(player) ?: return
        handler.removeCallbacks(guard)
        runCatching {
            player.setOnPreparedListener(null)
            player.setOnCompletionListener(null)
            player.setOnErrorListener(null)
        }
        runCatching { player.release() }
        completed()
        notifyDrained()
    }

    @Synchronized
    fun release() {
        released = true
        drained = null
        // Copied first because finish removes entries from the map.
        players.keys.toList().forEach(::finish)
    }
}
