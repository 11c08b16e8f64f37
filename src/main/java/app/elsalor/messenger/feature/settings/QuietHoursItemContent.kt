/*
 * Shows one zone id as a button with its current HH:mm time; tapping it stores the id and closes
 * the zone search.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class QuietHoursItemContent(
    private val items: List<String>,
    private val zone: MutableState<String>,
    private val searchZone: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // ZoneId.of below throws for ids it cannot parse, so items must hold valid zone ids.
        val id = items[index]
        // Current wall-clock time in the listed zone, shown next to its name.
        val localTime = LocalTime.now(ZoneId.of(id))
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        TextButton(onClick = {
            zone.value = id
            searchZone.value = false
        }) {
            // Underscores become spaces, so America/New_York at 09:30 shows as "America/New York ·
            // 09:30".
            Text(text = "${id.replace('_', ' ')} · $localTime")
        }
    }
}
