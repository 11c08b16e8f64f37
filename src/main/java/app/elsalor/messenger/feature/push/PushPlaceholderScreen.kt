/*
 * Renders a scrollable column with a fixed heading and then one full-width card per entry of
 * PushChecklist, spaced 12dp apart. It holds no state, and the caller's modifier is applied only
 * to the outer column.
 */
package app.elsalor.messenger.feature.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PushPlaceholderScreen(modifier: Modifier = Modifier) {
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Push-уведомления", style = MaterialTheme.typography.headlineMedium) }
        items(PushChecklist) { item -> Card(Modifier.fillMaxWidth()) { Text(item, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge) } }
    }
}

/**
 * These are static checklist lines, shown in this order with one card each.
 */
private val PushChecklist = listOf(
    "Проект Firebase + google-services.json",
    "FCM-сервис и синхронизация токена",
    "Экран разрешения POST_NOTIFICATIONS",
    "Каналы уведомлений и диплинки",
    "Маршрутизация открытия чата/звонка из данных уведомления",
)
