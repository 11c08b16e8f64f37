/*
 * Stores recently used emoji newest first as one separator-joined string in app-private
 * preferences; add reloads the list, moves the emoji to the front and saves it.
 */
package app.elsalor.messenger.core.designsystem.component

import android.content.Context
import android.content.SharedPreferences

/** Persists the most recently used emoji. */
internal class EmojiRecentStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("elsalor_emoji_picker", Context.MODE_PRIVATE)

    fun load(): List<String> =
        prefs.getString(KEY_RECENT, null)
            ?.split(SEP)
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    fun add(emoji: String) {
        val next = load().toMutableList()
        // Dropping any earlier copy keeps each emoji in the list once.
        next.remove(emoji)
        next.add(0, emoji)
        // With MAX 32, a 33rd distinct emoji evicts the oldest one.
        if (next.size > MAX) next.subList(MAX, next.size).clear()
        prefs.edit().putString(KEY_RECENT, next.joinToString(SEP)).apply()
    }

    private companion object {
        const val KEY_RECENT = "recent_emojis"
        const val SEP = "\u001F"
        const val MAX = 32
    }
}
