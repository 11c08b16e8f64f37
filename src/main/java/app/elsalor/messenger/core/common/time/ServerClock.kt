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
