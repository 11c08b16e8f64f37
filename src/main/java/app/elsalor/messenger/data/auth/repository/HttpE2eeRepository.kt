/*
 * Fetches other users' P-256 public keys and uploads the user's own key over an authenticated JSON
 * HTTP API. Both lookups run fetchAndParsePublicKey on the IO dispatcher, which uses requestJson
 * for the GET and parseJwk to rebuild the key. A shared concurrent cache maps user id to key.
 * getPublicKey reads the cache first, while lookupPublicKey always fetches and then stores or
 * evicts the entry.
 */
package app.elsalor.messenger.data.auth.repository

import android.util.Base64
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpE2eeRepository(
    baseApiUrl: String,
    private val token: String
) : E2eeRepository {
    /**
     * Trailing slashes are removed so that requestJson can join paths with exactly one slash.
     */
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')
    private val cache = ConcurrentHashMap<String, ECPublicKey>()

    override suspend fun getPublicKey(userId: String): ECPublicKey? {
        // A cache hit skips the network; null results are not cached, and fetch errors propagate
        // to the caller.
        cache[userId]?.let { return it }
        return withContext(Dispatchers.IO) {
            fetchAndParsePublicKey(userId)?.also {
                cache[userId] = it
            }
        }
    }

    override suspend fun lookupPublicKey(userId: String): PublicKeyLookup {
        return try {
            withContext(Dispatchers.IO) {
                val key = fetchAndParsePublicKey(userId)
                if (key == null) {
                    // A server-confirmed absence evicts any stale cached key, so getPublicKey
                    // stops returning it.
                    cache.remove(userId)
                    PublicKeyLookup.Missing
                } else {
                    cache[userId] = key
                    PublicKeyLookup.Available(key)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a Failed lookup.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as an HTTP error status or an invalid key, becomes Failed
            // instead of throwing.
            PublicKeyLookup.Failed(e)
        }
    }

    override suspend fun uploadPublicKey(publicKeyJwk: String) {
        withContext(Dispatchers.IO) {
            // The JWK is sent as a nested object; invalid JSON throws before any request is made.
            requestJson(
                method = "PUT",
                path = "/users/me/public-key",
                body = JSONObject().put("publicKey", JSONObject(publicKeyJwk))
            )
        }
    }

    private fun fetchAndParsePublicKey(userId: String): ECPublicKey? {
        val response = requestJson(
            method = "GET",
            path = "/users/$userId/public-key"
        )
        // An absent field is treated as a malformed response, whereas an explicit null means the
        // user has no key.
        if (!response.has("publicKey")) throw IOException("Missing publicKey response field")
        if (response.isNull("publicKey")) return null

        val jwk = response.getJSONObject("publicKey")
        // require throws IllegalArgumentException for any other key type or curve.
        require(jwk.getString("kty") == "EC" && jwk.getString("crv") == "P-256")
        return parseJwk(jwk)
    }

    private fun parseJwk(jwk: JSONObject): ECPublicKey {
        // Signum 1 reads the bytes as an unsigned magnitude, so a high leading bit cannot make a
        // coordinate negative.
        val x = BigInteger(1, decodeBase64Url(jwk.getString("x")))
        val y = BigInteger(1, decodeBase64Url(jwk.getString("y")))
        val point = ECPoint(x, y)

        val algorithmParameters = AlgorithmParameters.getInstance("EC")
        algorithmParameters.init(ECGenParameterSpec("secp256r1"))
        val params = algorithmParameters.getParameterSpec(ECParameterSpec::class.java)
        val keySpec = ECPublicKeySpec(point, params)
        return KeyFactory.getInstance("EC").generatePublic(keySpec) as ECPublicKey
    }

    private fun decodeBase64Url(value: String): ByteArray {
        val normalized = value
            .replace('-', '+')
            .replace('_', '/')
            .let { source ->
                when (source.length % 4) {
                    2 -> "$source=="
                    3 -> "$source="
                    else -> source
                }
            }
        return Base64.decode(normalized, Base64.DEFAULT)
    }

    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject? = null
    ): JSONObject {
        val url = URL("$apiBaseUrl${if (path.startsWith("/")) path else "/$path"}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                try {
                    outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                } catch (e: Throwable) {
                    // The outer finally is not reached yet, so the connection is released here
                    // before rethrowing.
                    disconnect()
                    throw e
                }
            }
        }

        return try {
            val code = connection.responseCodeTrackingServerTime(token)
            // On an error status, errorStream may be null, and orEmpty turns that into an empty
            // body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw RemoteAuthException(code, "E2EE HTTP $code on $path")
            }
            // A blank success body yields an empty object; for the key GET, that then fails the
            // publicKey field check.
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            connection.disconnect()
        }
    }
}
