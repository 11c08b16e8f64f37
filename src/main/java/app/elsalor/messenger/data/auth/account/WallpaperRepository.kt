/*
 * Keeps one account's wallpaper state in a StateFlow, filled from the server's wallpaper snapshot,
 * a device settings.json file and a per-instance image cache. Refresh loads device wallpapers
 * once, then fetches the snapshot over HTTP and publishes it unless its revision is older. Images
 * are downloaded once into the cache directory and returned as file paths. Each network or disk
 * step rechecks requireCurrent, so closing the instance or switching account cancels the work and
 * resets state. A lifecycle lock orders state and file writes against close, and top-level
 * functions turn snapshot JSON into model entries.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountWallpaper
import app.elsalor.messenger.core.common.model.ChatWallpapers
import app.elsalor.messenger.core.common.model.WallpaperChange
import app.elsalor.messenger.core.common.model.WallpaperController
import app.elsalor.messenger.core.common.model.WallpaperDraft
import app.elsalor.messenger.core.common.model.WallpaperEntry
import app.elsalor.messenger.core.common.model.WallpaperScope
import app.elsalor.messenger.core.common.model.WallpaperSnapshot
import app.elsalor.messenger.core.common.model.WallpaperSyncState
import app.elsalor.messenger.core.common.session.SessionInvalidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

class WallpaperRepository(
    baseApiUrl: String,
    private val token: String,
    cacheRoot: File,
    private val isCurrent: suspend () -> Boolean,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val deviceDirectory: File? = null,
) : WallpaperController {
    private val base = baseApiUrl.trimEnd('/')
    // A random UUID gives each instance its own cache folder, which close deletes as a whole.
    private val cache = File(cacheRoot, UUID.randomUUID().toString())
    private val mutable = MutableStateFlow(WallpaperSyncState())
    private val lifecycleLock = Any()
    // Volatile so requireCurrent sees a close from another thread without taking the lifecycle
    // lock.
    @Volatile private var closed = false
    override val state: StateFlow<WallpaperSyncState> = mutable.asStateFlow()
    internal val mutex = Mutex()
    private val imageMutex = Mutex()
    private val deviceMutex = Mutex()
    // Guarded by deviceMutex; once true, mutable.value.deviceWallpapers is used as the stored copy
    // instead of rereading the file.
    private var deviceLoaded = false

    // Called before and after each blocking step; on a closed instance or a non-current account it
    // resets state to a non-loading default and throws CancellationException, which refresh
    // rethrows instead of turning it into an error flag.
    internal suspend fun requireCurrent() {
        if (closed || !isCurrent()) {
            mutable.value = WallpaperSyncState(loading = false)
            throw CancellationException("Account changed")
        }
    }

    // Sends one request with the bearer token and returns the parsed JSON body; a non-2xx code
    // throws WallpaperRequestException carrying that code, and a 401 first reports the token.
    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        requireCurrent()
        val connection = openConnection(URL(base + path))
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Rechecked after the response arrives because the account may have changed while
            // waiting.
            requireCurrent()
            if (code == 401) SessionInvalidation.report(token)
            if (code !in 200..299) throw WallpaperRequestException(code)
            val text = connection.inputStream.bufferedReader().use { reader ->
                val result = StringBuilder()
                val buffer = CharArray(8_192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    result.appendRange(buffer, 0, read)
                    // The body is capped at 2,000,000 characters, checked after each chunk of up
                    // to 8,192; exceeding it throws IllegalStateException.
                    check(result.length <= 2_000_000)
                }
                result.toString()
            }
            requireCurrent()
            return JSONObject(text)
        } finally {
            // Runs on every path, including cancellation thrown by requireCurrent.
            connection.disconnect()
        }
    }

    suspend fun publish(snapshot: WallpaperSnapshot) {
        requireCurrent()
        synchronized(lifecycleLock) {
            if (closed) throw CancellationException("Account changed")
            // With no snapshot the bar is -1, so revision 0 is accepted; equal revisions replace,
            // so with 5 stored an incoming 5 replaces it and an incoming 4 is dropped.
            if (snapshot.revision >= (mutable.value.snapshot?.revision ?: -1L)) {
                mutable.value = mutable.value.copy(snapshot = snapshot, loading = false, error = false)
            }
        }
    }

    override suspend fun refresh() = withContext(Dispatchers.IO) {
        mutex.withLock {
            requireCurrent()
            // Device wallpapers are read once per instance, under the refresh mutex and the device mutex.
            deviceMutex.withLock { if (!deviceLoaded) {
                val stored = readDeviceWallpapers()
                requireCurrent()
                synchronized(lifecycleLock) {
                    if (!closed) mutable.value = mutable.value.copy(loading = false, deviceWallpapers = stored)
                }
                deviceLoaded = true
            } }
            try {
                publish(parseWallpaperSnapshot(request("GET", "/users/me/wallpapers")))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                requireCurrent()
                synchronized(lifecycleLock) {
                    if (!closed) mutable.value = mutable.value.copy(loading = false, error = true)
                }
            }
        }
    }

    override suspend fun update(chatId: String, scope: WallpaperScope, wallpaper: WallpaperDraft, baseRevision: Long) = withContext(Dispatchers.IO) {
        // An empty chatId is passed on as null.
        updateWallpaper(scope, wallpaper, chatId.ifEmpty { null }, baseRevision)
    }

    // Returns an empty map when there is no directory, no file or any read or parse failure,
    // because runCatching absorbs the exception.
    private fun readDeviceWallpapers(): Map<String, AccountWallpaper> = runCatching {
        val directory = deviceDirectory ?: return@runCatching emptyMap()
        val file = File(directory, "settings.json")
        if (!file.isFile) return@runCatching emptyMap()
        val source = JSONObject(file.readText())
        buildMap {
            source.keys().asSequence().forEach { key ->
                val value = source.getJSONObject(key)
                // For example "#1a2B3c" is kept, while "#abc" or a missing value becomes null.
                val color = value.optString("color").takeIf { it.matches(Regex("#[a-fA-F0-9]{6}")) }
                // Images over 800,000 characters or without the JPEG data-URL prefix become null,
                // but the key is still stored.
                val image = value.optString("imageData").takeIf { it.length <= 800_000 && it.startsWith("data:image/jpeg;base64,") }
                put(key, AccountWallpaper(color = color, imageData = image))
            }
        }
    }.getOrDefault(emptyMap())

    // Holds deviceMutex so it cannot interleave with refresh's one-time load; before that load it
    // works from the file, afterwards from the in-memory map.
    internal suspend fun saveDeviceWallpaper(chatId: String?, wallpaper: AccountWallpaper?) = deviceMutex.withLock {
        requireCurrent()
        val stored = (if (deviceLoaded) mutable.value.deviceWallpapers else readDeviceWallpapers()).toMutableMap()
        // A null chatId is stored under the empty key.
        val key = chatId.orEmpty()
        if (wallpaper == null) stored.remove(key) else stored[key] = wallpaper
        val directory = deviceDirectory
        if (directory == null) {
            // Without a storage directory only removals can succeed.
            if (wallpaper != null) throw IOException("Device wallpaper storage unavailable")
        } else {
            val document = JSONObject().apply {
                stored.forEach { (key, value) ->
                    put(key, JSONObject().put("color", value.color ?: JSONObject.NULL)
                        .put("imageData", value.imageData ?: JSONObject.NULL))
                }
            }.toString()
            // Refuses to write a document over 20,000,000 characters.
            check(document.length <= 20_000_000)
            requireCurrent()
            synchronized(lifecycleLock) {
                if (closed) throw CancellationException("Account changed")
                directory.mkdirs()
                // Writing a temporary file and atomically moving it keeps settings.json from being
                // seen half-written; the finally removes the temporary file if the move fails.
                val temporary = File(directory, "settings.tmp")
                try {
                    temporary.writeText(document)
                    Files.move(
                        temporary.toPath(),
                        File(directory, "settings.json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } finally { temporary.delete() }
            }
        }
        // The new map is published only while the account is still current.
        requireCurrent()
        synchronized(lifecycleLock) {
            if (!closed) mutable.value = mutable.value.copy(loading = false, deviceWallpapers = stored)
        }
    }

    // Collects wallpaper events page by page, newest cursor first, and returns them sorted.
    override suspend fun changes(chatId: String, since: Long, until: Long): List<WallpaperChange> = withContext(Dispatchers.IO) {
        val result = mutableListOf<WallpaperChange>()
        // Starting cursor for the first page; later pages use the last collected revision.
        var before = 9_007_199_254_740_991L
        while (true) {
            // The chat id is encoded as a single path segment.
            val page = request("GET", "/chats/${segment(chatId)}/wallpaper/events?since=$since&until=$until&before=$before")
            val events = page.getJSONArray("events")
            for (index in 0 until events.length()) {
                val event = events.getJSONObject(index)
                result += WallpaperChange(
                    event.getLong("revision"),
                    java.time.Instant.parse(event.getString("createdAt")).toEpochMilli(),
                    event.getString("actorId"),
                    event.getBoolean("reset"),
                )
            }
            // With nothing collected yet the cursor becomes 0.
            before = result.lastOrNull()?.revision ?: 0L
            // Stop at 1000 events even if the server still reports more pages.
            if (!page.getBoolean("hasMore") || result.size >= 1_000) break
        }
        result.sortedWith(RevisionThenByComparator(TimestampComparator()))
    }

    override suspend fun image(id: String): String = withContext(Dispatchers.IO) {
        // Serialises downloads so two calls for the same id cannot write the same file at once.
        imageMutex.withLock {
            requireCurrent()
            // Ids must be 64 lowercase hex characters, otherwise IllegalArgumentException; this
            // also keeps the file name free of path characters.
            require(id.matches(Regex("[a-f0-9]{64}")))
            val file = File(cache, "$id.jpg")
            // An existing cached file is reused without any request.
            if (!file.isFile) {
                val data = request("GET", "/users/me/wallpapers/assets/$id").getString("imageData")
                require(data.length <= 800_000 && data.startsWith("data:image/jpeg;base64,"))
                // Decodes only the part after the first comma, the base64 payload of the data URL.
                val bytes = Base64.getDecoder().decode(data.substringAfter(','))
                requireCurrent()
                synchronized(lifecycleLock) {
                    if (closed) throw CancellationException("Account changed")
                    cache.mkdirs()
                    file.writeBytes(bytes)
                }
            }
            requireCurrent()
            file.absolutePath
        }
    }

    override fun close() {
        // The cache directory belongs to this controller only.
        synchronized(lifecycleLock) {
            closed = true
            mutable.value = WallpaperSyncState(loading = false)
            cache.deleteRecursively()
        }
    }

    // URLEncoder turns spaces into "+", which is rewritten for use in a path; "a b" becomes
    // "a%20b".
    internal fun segment(value: String) = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

/**
 * Returns null for a missing entry; a missing wallpaper object gives an entry with a null
 * wallpaper, and an invalid color or imageId becomes null. Missing revision, updatedAt or
 * updatedBy throws JSONException.
 */
private fun parseWallpaperSnapshotEntry(entryJson: JSONObject?): WallpaperEntry? {
    if (entryJson == null) return null
    val wallpaperJson = entryJson.optJSONObject("wallpaper")
    val wallpaper = wallpaperJson?.let { item ->
        AccountWallpaper(
            color = item.optString("color").takeIf { it.matches(Regex("#[a-fA-F0-9]{6}")) },
            imageId = item.optString("imageId").takeIf { it.matches(Regex("[a-f0-9]{64}")) },
        )
    }
    return WallpaperEntry(
        wallpaper = wallpaper,
        revision = entryJson.getLong("revision"),
        updatedAt = entryJson.getString("updatedAt"),
        updatedBy = entryJson.getString("updatedBy"),
    )
}

/**
 * The revision and the chats array are required and throw JSONException when absent, while global
 * and each chat's personal and shared entries are optional.
 */
fun parseWallpaperSnapshot(json: JSONObject): WallpaperSnapshot {
    val chatsJson = json.getJSONArray("chats")
    return WallpaperSnapshot(
        revision = json.getLong("revision"),
        global = parseWallpaperSnapshotEntry(json.optJSONObject("global")),
        chats = (0 until chatsJson.length()).map { index ->
            val item = chatsJson.getJSONObject(index)
            ChatWallpapers(
                chatId = item.getString("chatId"),
                personal = parseWallpaperSnapshotEntry(item.optJSONObject("personal")),
                shared = parseWallpaperSnapshotEntry(item.optJSONObject("shared")),
            )
        },
    )
}

