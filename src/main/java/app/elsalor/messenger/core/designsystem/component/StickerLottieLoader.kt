package app.elsalor.messenger.core.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Загружает Lottie-стикер по удалённому URL:
 *
 * - обычный URL — Lottie native скачивает несжатый JSON сам
 *   (LottieCompositionSpec.Url).
 * - `.tgs` — это сжатый GZIP-JSON, его Lottie по URL не читает, поэтому
 *   мы скачиваем сами, разжимаем GZIP и отдаём Lottie JSON-строку.
 *
 * Для .tgs файл скачиваем и кэшируем .json в памяти, чтобы повторные
 * появления стикера в UI не делали повторную сетевую операцию.
 */
@Composable
fun rememberStickerLottieComposition(url: String): LottieComposition? {
    if (url.isBlank()) return null
    return if (url.endsWith(".tgs", ignoreCase = true)) {
        rememberTgsComposition(url)
    } else {
        rememberLottieComposition(LottieCompositionSpec.Url(url)).value
    }
}

@Composable
private fun rememberTgsComposition(url: String): LottieComposition? {
    val jsonState = remember(url) { mutableStateOf(tgsCacheGet(url)) }
    LaunchedEffect(url) {
        if (jsonState.value != null) return@LaunchedEffect
        val json = withContext(Dispatchers.IO) { fetchTgsJson(url) }
        if (!json.isNullOrBlank()) {
            tgsCachePut(url, json)
            jsonState.value = json
        }
    }
    val json = jsonState.value
    val composition = remember(json) { LottieCompositionSpec.JsonString(json ?: EMPTY_LOTTIE_JSON) }
    return rememberLottieComposition(composition)
        .value?.takeIf { jsonState.value != null }
}

private fun fetchTgsJson(url: String): String? {
    return runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) return@runCatching null
            connection.inputStream.use { raw ->
                GZIPInputStream(raw).bufferedReader().use { reader -> reader.readText() }
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

// LRU-кэш разжатого JSON на 64 записи.
private const val TGS_CACHE_LIMIT = 64

private val tgsCache: MutableMap<String, String> = object : LinkedHashMap<String, String>(
    TGS_CACHE_LIMIT,
    0.75f,
    true,
) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
        size > TGS_CACHE_LIMIT
}

private fun tgsCacheGet(url: String): String? = synchronized(tgsCache) { tgsCache[url] }

private fun tgsCachePut(url: String, json: String) {
    synchronized(tgsCache) { tgsCache[url] = json }
}

// Пустой корректный Lottie JSON: composition есть, layers пустой — Lottie
// рендерит прозрачный холст, нет артефактов.
private const val EMPTY_LOTTIE_JSON =
    "{\"v\":\"5.5.7\",\"fr\":30,\"ip\":0,\"op\":1,\"w\":1,\"h\":1,\"layers\":[]}"
