/*
 * Adapts the shared chat screen to scheduled messages. It feeds that screen the controller's
 * scheduled thread and outbox, and makes each text, media or sticker send first wait on a date
 * picker, passing the chosen instant string to the controller. The picker is shown while a
 * CompletableDeferred sits in shared state: chooseDate installs it, the picker callbacks complete
 * it, and chooseDate clears it. Reactions, deletion, voice saving and media actions are no-ops
 * here.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.elsalor.messenger.feature.chat.controller.ChatThreadController
import kotlinx.coroutines.CompletableDeferred
import java.time.Instant

@Composable
fun ScheduledChatScreen(
    controller: ChatThreadController,
    threadId: String,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheduled by controller.scheduledThread.collectAsState()
    val outbox by controller.outboxItems.collectAsState()
    // Holds the deferred that the current send is waiting on, and a non-null value is what makes
    // the picker visible. It is keyed on threadId, so switching threads starts with no pending
    // picker.
    val datePicker = remember(threadId) { mutableStateOf<CompletableDeferred<String?>?>(null) }
    // Reloads the scheduled list on first composition and again whenever threadId changes.
    LaunchedEffect(threadId) { controller.refreshScheduled() }
    // Each send lambda returns false without calling the controller when chooseDate yields null.
    ChatScreen(
        title = title,
        threadId = threadId,
        state = scheduled,
        outboxItems = outbox,
        onBack = onBack,
        onRetryOutbox = controller::retryOutbox,
        onCancelOutbox = controller::cancelOutbox,
        onSubmitText = { text, attachmentId, quotedMessageId, _ ->
            val scheduledFor = chooseDate(datePicker) ?: return@ChatScreen false
            controller.submitText(text, attachmentId, null, scheduledFor)
        },
        onSubmitMedia = { uri, kind, caption, quotedMessageId, deliverAsFile, _ ->
            val scheduledFor = chooseDate(datePicker) ?: return@ChatScreen false
            controller.submitMedia(uri, kind, caption, quotedMessageId, deliverAsFile, scheduledFor)
        },
        operationFailed = controller.operationFailed,
        onSubmitSticker = { sticker ->
            val scheduledFor = chooseDate(datePicker) ?: return@ChatScreen false
            controller.submitSticker(sticker, scheduledFor)
        },
        onToggleReaction = { _, _ -> },
        onCancelScheduled = controller::cancelScheduledMessage,
        onRescheduleScheduled = controller::rescheduleMessage,
        onDeleteMessage = {},
        onRefresh = controller::refreshScheduled,
        onSaveVoice = { _, _ -> },
        onAttachmentAction = { _, _, _ -> },
        onOpenMedia = {},
        onShareMedia = {},
        onStickerLongPress = {},
        loadStickerPacks = controller::getStickerPacks,
        loadUserStickers = controller::getUserStickerState,
        onToggleFavoriteSticker = controller::toggleFavoriteSticker,
        modifier = modifier,
        isScheduled = true,
        showDisappearingControl = false,
    )
    // A chosen time at or before the current clock completes with null and cancels the send. A
    // later time completes with Instant.toString, an ISO-8601 UTC string.
    if (datePicker.value != null) {
        ScheduleDateTimePicker(
            onDateSelected = { millis ->
                datePicker.value?.complete(millis.takeIf { it > System.currentTimeMillis() }?.let(Instant::ofEpochMilli)?.toString())
            },
            onDismiss = {
                datePicker.value?.complete(null)
            },
        )
    }
}

// Shows the date picker and suspends until a send time is chosen; null when dismissed or in the past.
private suspend fun chooseDate(picker: MutableState<CompletableDeferred<String?>?>): String? {
    val deferred = CompletableDeferred<String?>()
    picker.value = deferred
    // The identity check keeps a newer deferred, installed by another send, from being cleared.
    // The finally block also runs if the awaiting coroutine is cancelled.
    return try { deferred.await() } finally { if (picker.value === deferred) picker.value = null }
}
