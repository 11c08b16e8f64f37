package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

private const val TILE_SIZE = 256
private const val MIN_ZOOM = 3
private const val MAX_ZOOM = 19
/**
 * Sent with every tile request so the tile server can identify the client.
 */
private const val OSM_USER_AGENT = "ExampleMessenger/1.0 (+https://messenger.example)"

// Сколько тайлов нужно, чтобы покрыть view, и где каждый
// лечь. Тайл индексируется по нормализованной сетке 2^z; смещения считаем от
// центра, чтобы конкретная lat/lng пришлась в середину.
private fun computeTiles(
    lat: Double,
    lng: Double,
    zoom: Int,
    widthPx: Int,
    heightPx: Int,
): List<OsmTile> {
    // With no measured size yet, there is nothing to draw.
    if (widthPx <= 0 || heightPx <= 0) return emptyList()
    val n = 2.0.pow(zoom.toDouble())
    val worldSize = n * TILE_SIZE
    // For example, zoom 15 gives n=32768 and worldSize=8388608, so lng 0 maps to x=4194304.
    val xWorld = (lng + 180.0) / 360.0 * worldSize
    val latRad = lat * PI / 180.0
    // Web Mercator y: lat 0 gives worldSize / 2, and y grows southward. At ±90 the log diverges.
    val yWorld = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * worldSize
    val left = xWorld - widthPx / 2.0
    val top = yWorld - heightPx / 2.0
    val firstX = floor(left / TILE_SIZE).toInt()
    val firstY = floor(top / TILE_SIZE).toInt()
    val lastX = floor((left + widthPx) / TILE_SIZE).toInt()
    val lastY = floor((top + heightPx) / TILE_SIZE).toInt()
    val out = ArrayList<OsmTile>()
    for (tx in firstX..lastX) {
        for (ty in firstY..lastY) {
            // Rows do not wrap, so rows above 0 or below n-1 are skipped and that part of the view
            // stays empty.
            if (ty < 0 || ty > n.toInt() - 1) continue
            // Kotlin's % keeps the dividend's sign, so adding n before the second % keeps columns
            // in 0..n-1; with n=8, tx=-1 gives ((-1 % 8) + 8) % 8 = 7, so the map repeats sideways
            // across ±180.
            val wrappedX = ((tx % n.toInt()) + n.toInt()) % n.toInt()
            out += OsmTile(
                url = "https://tile.openstreetmap.org/$zoom/$wrappedX/$ty.png",
                left = (tx * TILE_SIZE - left).roundToInt(),
                top = (ty * TILE_SIZE - top).roundToInt(),
            )
        }
    }
    return out
}

// (lat, lng) <-> (x, y) в Mercator-пикселях на масштабе zoom. Используются
// пикером для пересчёта drag -> дельту в координатах.
private data class WorldPoint(val x: Double, val y: Double)

private fun project(lat: Double, lng: Double, zoom: Int): WorldPoint {
    val worldSize = 2.0.pow(zoom.toDouble()) * TILE_SIZE
    val xWorld = (lng + 180.0) / 360.0 * worldSize
    val latRad = lat * PI / 180.0
    val yWorld = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * worldSize
    return WorldPoint(xWorld, yWorld)
}

private fun unproject(x: Double, y: Double, zoom: Int): Pair<Double, Double> {
    val worldSize = 2.0.pow(zoom.toDouble()) * TILE_SIZE
    val lng = x / worldSize * 360.0 - 180.0
    val n = PI - 2.0 * PI * y / worldSize
    val lat = 180.0 / PI * atan(sinh(n))
    return lat to lng
}

@Composable
private fun TileLayer(
    lat: Double,
    lng: Double,
    zoom: Int,
    widthPx: Int,
    heightPx: Int,
) {
    val density = LocalDensity.current
    val context = LocalContext.current
    val sizeDp = with(density) { TILE_SIZE.toDp() }
    // Пересчитываем тайлы только при смене входных параметров.
    // remember с тем же ключом вернёт тот же список на рекомпозе.
    val tiles = remember(lat, lng, zoom, widthPx, heightPx) {
        computeTiles(lat, lng, zoom, widthPx, heightPx)
    }
    tiles.forEach { tile ->
        // User-Agent задаём через заголовок запроса.
        val request = ImageRequest.Builder(context)
            .data(tile.url)
            .setHeader("User-Agent", OSM_USER_AGENT)
            .build()
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(sizeDp)
                .offset { IntOffset(tile.left, tile.top) },
        )
    }
}

// Маркер в центре — Material Place смотрит наконечником вниз.
// Square-anchor даёт offset = минус половина высоты, чтобы остриё оказалось в
// центральной точке view.
@Composable
private fun CenterPin(tint: Color, sizeDp: Int) {
    Icon(
        imageVector = Icons.Default.Place,
        contentDescription = null,
        tint = tint,
        modifier = Modifier
            .size(sizeDp.dp)
            .offset(y = (-sizeDp / 2).dp),
    )
}

@Composable
fun OsmStaticMap(
    lat: Double,
    lng: Double,
    pinColor: Color,
    modifier: Modifier = Modifier,
    zoom: Int = 15,
) {
    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        val widthPx = with(LocalDensity.current) { maxWidth.toPx().roundToInt() }
        val heightPx = with(LocalDensity.current) { maxHeight.toPx().roundToInt() }
        TileLayer(lat, lng, zoom, widthPx, heightPx)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CenterPin(pinColor, 28)
        }
    }
}

// Helper: применяет drag-дельту к (lat, lng) на текущем zoom и репортит
// обновлённые координаты через inverse-projection `project`/`unproject`.
@Composable
fun OsmMapPicker(
    lat: Double,
    lng: Double,
    pinColor: Color,
    onChange: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Zoom is local to the picker, starts at 15 and stays within MIN_ZOOM..MAX_ZOOM through the
    // buttons below.
    var zoom by remember { mutableIntStateOf(15) }
    // Ссылки, чтобы pointerInput не пересоздавал свой блок каждый
    // рекомпоз при изменении lat/lng — иначе детектор жестов переподключится
    // к новому state mid-drag и потеряет tracking пальца.
    val latRef = rememberUpdatedState(lat)
    val lngRef = rememberUpdatedState(lng)
    val onChangeRef = rememberUpdatedState(onChange)

    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        val widthPx = with(LocalDensity.current) { maxWidth.toPx().roundToInt() }
        val heightPx = with(LocalDensity.current) { maxHeight.toPx().roundToInt() }

        // Drag = сдвиг карты (интерпретируем как «передвинуть content под
        // фиксированным pin'ом»). Чтобы переместить pin на +dx, надо ехать
        // карту на -dx (тащим влево → содержимое уезжает влево → pin видит
        // новый регион). Инвертируем delta перед passing в unproject.
        //
        // handler пересоздаётся только при смене ref-состояний; ключ
        // pointerInput — zoom.
        val handler = remember(latRef, lngRef, onChangeRef) {
            PointerInputEventHandler {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Tiles are drawn at TILE_SIZE screen pixels, so one screen pixel equals one
                    // world pixel at this zoom. The delta is subtracted because the content
                    // follows the finger while the centre under the pin moves the other way.
                    val here = project(latRef.value, lngRef.value, zoom)
                    val newX = here.x - dragAmount.x
                    val newY = here.y - dragAmount.y
                    // atan keeps the latitude inside (-90, 90), but x past either world edge
                    // yields a longitude beyond ±180, which the call below clamps rather than
                    // wraps.
                    val (newLat, newLng) = unproject(newX, newY, zoom)
                    // Ограничиваем долготу диапазоном [-180, 180]; широту
                    // оставляем как есть.
                    onChangeRef.value(newLat, newLng.coerceIn(-180.0, 180.0))
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(zoom, handler),
            contentAlignment = Alignment.TopStart,
        ) {
            TileLayer(lat, lng, zoom, widthPx, heightPx)
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CenterPin(pinColor, 36)
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FilledIconButton(
                onClick = { if (zoom < MAX_ZOOM) zoom++ },
                enabled = zoom < MAX_ZOOM,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Default.Add, null)
            }
            FilledIconButton(
                onClick = { if (zoom > MIN_ZOOM) zoom-- },
                enabled = zoom > MIN_ZOOM,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Default.Remove, null)
            }
        }
    }
}
