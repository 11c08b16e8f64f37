/*
 * Talks to a JSON REST API over HttpURLConnection to fetch sticker packs, single packs and the
 * user's sticker state, and to add, delete or import stickers. Every public call goes through
 * requestJson or requestJsonArray on the IO dispatcher with a bearer token. The private mappers
 * toStickerPack, toSticker and toUserStickerState then turn the responses into models, resolving
 * relative asset paths against assetOrigin. The pack list is memoized in cachedPacks, and
 * getStickerPack reads it. invalidateCache and the three mutating calls clear it, so the next
 * getStickerPacks fetches again.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StickerRemoteDataSource(
    baseApiUrl: String,
    private val token: String
) {
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')
    private val assetOrigin = apiBaseUrl.removeSuffix("/api")
    /**
     * Volatile makes a write from one thread visible to the others, but there is no lock, so two
     * overlapping first calls can both fetch and the last write wins.
     */
    @Volatile
    private var cachedPacks: List<StickerPack>? = null

    suspend fun getStickerPacks(): List<StickerPack> {
        // Any non-null list is returned, including an empty one, so an empty server list is not
        // refetched until the cache is cleared.
        cachedPacks?.let { return it }
        val array = requestJsonArray("/stickers/packs")
        // The picker renders all stickers of each pack, so packs listed without their stickers
        // are fetched individually in parallel; a pack whose fetch fails is kept as listed.
        val rawPacks = buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped silently.
                val json = array.optJSONObject(index) ?: continue
                add(json.toStickerPack())
            }
        }
        // The scope waits for every fetch, and awaiting in map order keeps the packs in the order
        // the server listed them.
        val fullPacks = coroutineScope {
            rawPacks.map { pack ->
                async {
                    if (pack.stickers.isNotEmpty()) {
                        pack
                    } else {
                        // A failure here, such as an IOException for a non-2xx status, keeps the
                        // listed pack with its empty sticker list.
                        runCatching { requestJson("/stickers/packs/${pack.id}").toStickerPack() }
                            .getOrDefault(pack)
                    }
                }
            }.map { it.await() }
        }
        cachedPacks = fullPacks
        return fullPacks
    }

    suspend fun getStickerPack(packId: String): StickerPack {
        // Serve a locally-cached full pack without a network request when available.
        cachedPacks?.firstOrNull { it.id == packId && it.stickers.isNotEmpty() }?.let { return it }
        return requestJson("/stickers/packs/$packId").toStickerPack()
    }

    suspend fun getUserStickerState(): UserStickerState {
        return requestJson("/users/me/stickers/state").toUserStickerState()
    }

    suspend fun updateUserStickerState(state: UserStickerState) {
        // The counts are sent under "usageCounters"; toUserStickerState accepts that key and also
        // "usageCounts" when reading.
        val usageCounters = JSONObject().apply { state.usageCounts.forEach { (key, value) -> put(key, value) } }
        requestJson(
            path = "/users/me/stickers/state",
            method = "PUT",
            body = JSONObject()
                .put("recentStickerIds", JSONArray(state.recentStickerIds))
                .put("favoriteStickerIds", JSONArray(state.favoriteStickerIds))
                .put("usageCounters", usageCounters)
        )
    }

    private fun JSONObject.toStickerPack(): StickerPack {
        // A missing id becomes "", and that value is passed to every sticker as its default
        // packId.
        val rawId = optString("id", "")
        val stickersJson = optJSONArray("stickers") ?: JSONArray()
        // "icon" is preferred, with "thumbnailUrl" as the fallback; if both are blank,
        // resolveAssetUrl returns "".
        val thumbnail = optString("icon", "")
            .ifBlank { optString("thumbnailUrl", "") }
        val stickers = buildList {
            for (index in 0 until stickersJson.length()) {
                val stickerJson = stickersJson.optJSONObject(index) ?: continue
                add(stickerJson.toSticker(rawId))
            }
        }
        return StickerPack(
            id = rawId,
            name = optString("name", ""),
            thumbnailUrl = resolveAssetUrl(thumbnail),
            stickers = stickers,
            isCustom = optBoolean("isCustom", false) || optString("source", "") == "custom"
        )
    }

    fun invalidateCache() {
        cachedPacks = null
    }

    /**
     * A blank or null emoji is left out of the body. If the request throws, the exception
     * propagates before the cache is cleared, so the cached list stays as it was.
     */
    suspend fun addCustomSticker(assetUrl: String, format: String, width: Int, height: Int, emoji: String?): StickerPack {
        val body = JSONObject().apply {
            put("assetUrl", assetUrl)
            put("format", format)
            put("width", width)
            put("height", height)
            if (!emoji.isNullOrBlank()) put("emoji", emoji)
        }
        val pack = requestJson("/stickers/custom", "POST", body).toStickerPack()
        cachedPacks = null
        return pack
    }

    suspend fun deleteOwnedSticker(stickerId: String) {
        // The response body is discarded; a blank body parses to an empty object, so it does not
        // throw.
        requestJson("/stickers/$stickerId", "DELETE")
        cachedPacks = null
    }

    suspend fun importTelegramStickerPack(url: String): StickerPack {
        val pack = requestJson("/stickers/import/telegram", "POST", JSONObject().put("url", url)).toStickerPack()
        cachedPacks = null
        return pack
    }

    private fun JSONObject.toSticker(packId: String): Sticker {
        val sourceUrl = optString("assetUrl", "")
            .ifBlank { optString("url", "") }
        // The preview falls back from "previewUrl" to "thumbnailUrl" and then to the source URL.
        // The isNull check stops an explicit JSON null from being read as text.
        val originalPreviewUrl = optString("previewUrl", "")
            .ifBlank { if (isNull("thumbnailUrl")) "" else optString("thumbnailUrl", "") }
            .ifBlank { sourceUrl }
        val resolvedFormat = optString("format", "")
        val resolvedUrl = resolveAssetUrl(sourceUrl)
        // An explicit format decides whether the sticker is animated. Otherwise the extension
        // does: ".../a.tgs" or ".../a.json" gives true, and ".../a.webp" gives false.
        val isAnimated = when (resolvedFormat) {
            "animated", "video" -> true
            "static" -> false
            else -> resolvedUrl.endsWith(".json", ignoreCase = true) || resolvedUrl.endsWith(".tgs", ignoreCase = true)
        }
        return Sticker(
            id = optString("id", ""),
            packId = optString("packId", packId),
            url = resolvedUrl,
            thumbnailUrl = resolveAssetUrl(originalPreviewUrl),
            emoji = if (isNull("emoji")) "" else optString("emoji"),
            isAnimated = isAnimated
        )
    }

    private fun JSONObject.toUserStickerState(): UserStickerState {
        val recent = optJSONArray("recentStickerIds") ?: JSONArray()
        val favorite = optJSONArray("favoriteStickerIds") ?: JSONArray()
        // Either key name is accepted for the counters, and a missing object yields an empty map.
        val usage = optJSONObject("usageCounters") ?: optJSONObject("usageCounts") ?: JSONObject()
        return UserStickerState(
            recentStickerIds = buildList { for (index in 0 until recent.length()) add(recent.getString(index)) },
            favoriteStickerIds = buildList { for (index in 0 until favorite.length()) add(favorite.getString(index)) },
            usageCounts = buildMap { usage.keys().forEach { key -> put(key, usage.getInt(key)) } }
        )
    }

    private fun resolveAssetUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return ""
        return if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            rawUrl
        } else {
            val normalized = if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"
            assetOrigin + normalized
        }
    }

    /**
     * Shared request path for object responses. The URL is apiBaseUrl plus the path, with a
     * leading slash added when it is missing.
     */
    private suspend fun requestJson(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val normalizedPath = if (path.startsWith("/")) path else "/$path"
            val connection = (URL("$apiBaseUrl$normalizedPath").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 30_000
                readTimeout = 30_000
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                // The body is written before the status code is read, because HttpURLConnection
                // fixes the request once the response is requested.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
                }
                // The status code comes from responseCodeTrackingServerTime; requestJsonArray uses
                // the same call.
                val code = connection.responseCodeTrackingServerTime()
                // errorStream can be null, so the safe calls below turn a missing stream into "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // On a non-2xx status the error body is read and then dropped, and the caller sees
                // only "HTTP <code>".
                if (code !in 200..299) throw IOException("HTTP $code")
                // A blank 2xx body becomes an empty object; other text must be a valid JSON object
                // or the JSONObject constructor throws.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // disconnect runs on both success and failure.
                connection.disconnect()
            }
        }

    /**
     * Same steps as requestJson, but GET-only with no body, and it parses a JSON array; a blank
     * body gives an empty array.
     */
    private suspend fun requestJsonArray(path: String): JSONArray =
        withContext(Dispatchers.IO) {
            val normalizedPath = if (path.startsWith("/")) path else "/$path"
            val connection = (URL("$apiBaseUrl$normalizedPath").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 30_000
                readTimeout = 30_000
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                val code = connection.responseCodeTrackingServerTime()
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw IOException("HTTP $code")
                if (text.isBlank()) JSONArray() else JSONArray(text)
            } finally {
                connection.disconnect()
            }
        }
}
