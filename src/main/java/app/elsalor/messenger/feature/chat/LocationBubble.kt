/*
 * Renders a shared location as a chat bubble and opens a location in an outside app.
 * LocationBubble picks colors by message direction, formats the title and coordinates, and places
 * an OsmStaticMap above the text. openLocationInMaps is a separate Context extension: it first
 * tries a geo: URI and then falls back to an OpenStreetMap web page.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.LocationData
import java.util.Locale

/** Карточка геопозиции в ленте чата: статичная карта OSM, заголовок и координаты. */
@Composable
fun LocationBubble(
    data: LocationData,
    isOutgoing: Boolean,
    modifier: Modifier = Modifier,
) {
    val container = if (isOutgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val onContainer = if (isOutgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // The secondary text uses the same color as the title at 70% opacity, so it still matches
    // whichever container color is used.
    val onContainerMuted = onContainer.copy(alpha = 0.7f)
    // Locale.US keeps a dot as the decimal separator on every device, so lat 55.7558 and lng
    // 37.6173 become "55.75580, 37.61730".
    val coords = String.format(Locale.US, "%.5f, %.5f", data.lat, data.lng)
    // A null or blank label falls back to the generic string resource.
    val title = data.label?.takeIf { it.isNotBlank() } ?: stringResource(R.string.location_shared_title)

    Surface(
        modifier = modifier.widthIn(min = 240.dp, max = 280.dp),
        shape = RoundedCornerShape(18.dp),
        color = container,
        contentColor = onContainer,
    ) {
        Column {
            OsmStaticMap(
                lat = data.lat,
                lng = data.lng,
                pinColor = MaterialTheme.colorScheme.error, // pin tint
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
            )
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = onContainer,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = coords,
                    style = MaterialTheme.typography.labelSmall,
                    color = onContainerMuted,
                )
            }
        }
    }
}

/** Открыть геопозицию во внешнем картографическом приложении (geo:URI). */
fun Context.openLocationInMaps(lat: Double, lng: Double, label: String?) {
    val coordinates = "$lat,$lng"
    // The label is URI-encoded and put in parentheses after the coordinates, so the label "My
    // place" gives "55.7558,37.6173(My%20place)".
    val geoQuery = label?.takeIf { it.isNotBlank() }?.let { "$coordinates(${Uri.encode(it)})" } ?: coordinates
    val uri = Uri.parse("geo:$coordinates?q=$geoQuery")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // If starting the geo: intent throws (for example, when no app handles it), the error is
    // caught and the browser link is tried instead.
    runCatching { startActivity(intent) }.onFailure {
        // Запасной вариант: открыть OSM в браузере, если geo:URI открыть не удалось.
        val web = Uri.parse("https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng")
        // A failure of this second attempt is dropped silently.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, web)) }
    }
}
