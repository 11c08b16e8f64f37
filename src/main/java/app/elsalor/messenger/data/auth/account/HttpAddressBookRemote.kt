/*
 * Reads and updates a remote address book over HTTP. snapshot GETs the sync document and decodes
 * it with AddressCodec; apply encodes the operations, POSTs them and turns each results entry into
 * an AddressResult. Both go through request, which runs the blocking I/O on Dispatchers.IO, sends
 * the bearer token, reports a 401 to SessionInvalidation and throws AccountRequestException on any
 * status outside 2xx.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.AddressResult
import app.elsalor.messenger.core.common.model.AddressSnapshot
import app.elsalor.messenger.core.common.session.SessionInvalidation
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HttpAddressBookRemote(private val base: String, private val token: String) : AddressBookRemote {
    override suspend fun snapshot(): AddressSnapshot = AddressCodec.snapshot(JSONObject(request("GET", "sync")))
    override suspend fun apply(operations: List<AddressOperation>): List<AddressResult> {
        val body = JSONObject().put("operations", JSONArray(operations.map(AddressCodec::operation)))
        val root = JSONObject(request("POST", "operations", body))
        val array = root.getJSONArray("results")
        return (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            // A missing or blank "code" field becomes null instead of a blank string.
            AddressResult(value.getString("operationId"), value.getString("status"), value.optString("code").takeIf(String::isNotBlank))
        }
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null): String = withContext(Dispatchers.IO) {
        val connection = (URL("${base.trimEnd('/')}/users/me/address-book/$path").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method; connection.connectTimeout = 10_000; connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx status fails the 2xx check below and throws.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // The 401 is reported before the throw, so the session is invalidated even though the
            // caller still gets the exception.
            if (status == 401) SessionInvalidation.report(token)
            if (status !in 200..299) throw AccountRequestException(status)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }
}
