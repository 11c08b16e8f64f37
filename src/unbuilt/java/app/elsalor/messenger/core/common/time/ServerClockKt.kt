/*
 * Returns the HTTP status code after passing the Date header to ServerClock.
 */
@file:JvmName("ServerClockKt")

package app.elsalor.messenger.core.common.time

import java.io.IOException
import java.net.HttpURLConnection

@Throws(IOException::class)
fun HttpURLConnection.responseCodeTrackingServerTime(): Int {
    // Reading responseCode first sends the request, so headers are available.
    val code = responseCode
    ServerClock.updateFromHttpDateHeader(getHeaderField("Date"))
    return code
}
