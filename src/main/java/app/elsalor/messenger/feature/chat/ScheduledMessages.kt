package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Picks a send time in two steps, a day and then a time of day, and reports it as epoch
 * milliseconds in the device zone. Both steps can be dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleDateTimePicker(
    onDateSelected: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val zone = ZoneId.systemDefault()
    val now = LocalDateTime.now(zone).plusMinutes(5)
    // The date picker works in UTC midnights, so today's date is passed and read back in UTC.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    val timeState = rememberTimePickerState(initialHour = now.hour, initialMinute = now.minute, is24Hour = true)
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }
    val date = pickedDate
    if (date == null) {
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        pickedDate = dateState.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    },
                    content = ComposableSingletonsScheduledMessagesKt.dateOkText,
                )
            },
            dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsScheduledMessagesKt.cancelText) },
        ) { DatePicker(state = dateState) }
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        val at = date.atTime(LocalTime.of(timeState.hour, timeState.minute)).atZone(zone)
                        onDateSelected(at.toInstant().toEpochMilli())
                    },
                    content = ComposableSingletonsScheduledMessagesKt.timeOkText,
                )
            },
            dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsScheduledMessagesKt.timeCancelText) },
            text = { TimePicker(state = timeState) },
        )
    }
}

private val scheduledTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm")

/** Human form of a scheduled time; an unparseable value is shown as it came. */
internal fun formatScheduledAt(raw: String, zone: ZoneId = ZoneId.systemDefault()): String =
    runCatching { Instant.parse(raw).atZone(zone).format(scheduledTimeFormatter) }.getOrDefault(raw)

/**
 * The messages waiting to be sent, soonest first, each with reschedule and delete actions. Delete
 * asks for confirmation; reschedule opens the date-time picker and ignores times in the past.
 */
@Composable
fun ScheduledMessagesList(
    messages: List<ScheduledMessage>,
    onReschedule: (id: String, scheduledAtIso: String) -> Unit,
    onDelete: (id: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var rescheduling by remember { mutableStateOf<ScheduledMessage?>(null) }
    var deleting by remember { mutableStateOf<ScheduledMessage?>(null) }
    if (messages.isEmpty()) {
        Text(
            text = stringResource(R.string.chat_scheduled_empty),
            modifier = modifier.padding(ElsalorSpacing.xl),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    LazyColumn(modifier) {
        items(messages.sortedBy { it.scheduledAt }, key = { it.id }) { message ->
            Column(Modifier.fillMaxWidth().padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs)) {
                    if (message.isMedia) Icon(Icons.Default.AttachFile, contentDescription = null)
                    Text(message.preview, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
                Text(
                    text = stringResource(R.string.chat_outbox_schedule, formatScheduledAt(message.scheduledAt)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row {
                    TextButton(onClick = { rescheduling = message }, content = ComposableSingletonsScheduledMessagesKt.rescheduleText)
                    TextButton(onClick = { deleting = message }, content = ComposableSingletonsScheduledMessagesKt.deleteText)
                }
            }
            HorizontalDivider()
        }
    }
    rescheduling?.let { message ->
        ScheduleDateTimePicker(
            onDateSelected = { millis ->
                rescheduling = null
                if (millis > System.currentTimeMillis()) onReschedule(message.id, Instant.ofEpochMilli(millis).toString())
            },
            onDismiss = { rescheduling = null },
        )
    }
    deleting?.let { message ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text(message.preview) },
            confirmButton = {
                TextButton(onClick = { deleting = null; onDelete(message.id) }, content = ComposableSingletonsScheduledMessagesKt.deleteText)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = ComposableSingletonsScheduledMessagesKt.cancelText) },
        )
    }
}
