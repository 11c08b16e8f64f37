package app.elsalor.messenger.core.common.time

import app.elsalor.messenger.core.common.session.SessionInvalidation
import java.net.HttpURLConnection

/** Reads the response code, reporting the token on 401 and syncing ServerClock from the Date header. */
fun HttpURLConnection.responseCodeTrackingServerTime(authToken: String? = null): Int {
    val code = responseCode
    // A 401 is reported as not deleted, so only general listeners hear it.
    if (code == 401) SessionInvalidation.report(authToken, false)
    // The clock syncs on every response code, errors included.
    ServerClock.updateFromHttpDateHeader(getHeaderField("Date"))
    return code
}

/** The server's time as the Date headers of its responses tell it, kept as an offset from the device clock. */
object ServerClock {
    @Volatile
    private var offsetMillis = 0L

    fun updateFromHttpDateHeader(value: String?) {
        val serverMillis = value?.let { runCatching { java.time.ZonedDateTime.parse(it, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME) }.getOrNull() }
            ?.toInstant()?.toEpochMilli() ?: return
        offsetMillis = serverMillis - System.currentTimeMillis()
    }

    fun nowMillis(): Long = System.currentTimeMillis() + offsetMillis
}
