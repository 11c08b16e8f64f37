package app.elsalor.messenger.app

import android.content.Context
import org.json.JSONObject

/**
 * The last entity link opened from outside the app (browser, other app), kept across process
 * death and sign-in until the link screen has handled it. The record is
 * `{"url": <canonical link>, "userId": <signed-in user or absent>}`.
 */
class PendingEntityLink(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(): JSONObject? = prefs.getString(KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun save(url: String, userId: String?) {
        val record = JSONObject().put("url", url)
        if (userId != null) record.put("userId", userId)
        check(prefs.edit().putString(KEY, record.toString()).commit())
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val PREFS = "elsalor-pending-entity-link"
        const val KEY = "link"
    }
}
