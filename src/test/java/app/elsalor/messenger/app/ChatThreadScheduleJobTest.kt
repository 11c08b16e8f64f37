/*
 * Drives the schedule picker, the scheduled messages screen, drafts and disappearing messages in a
 * direct chat, and checks each result through the server API. scheduled reads the chat's scheduled
 * items as JSON. pickScheduleTime confirms the date dialog and then the time dialog, and
 * optionally picks another day first. The first test schedules a message, reschedules it,
 * schedules and cancels a second, then moves the first one's time forward on the server to see it
 * sent. The others schedule media and a sticker. The last checks a draft's sync to another device
 * and a timer that deletes messages on both sides.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.chat.remote.KvRemoteDataSource
import app.elsalor.messenger.data.chat.repository.DraftSyncController
import app.elsalor.messenger.data.realtime.RealtimeEvent
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChatThreadScheduleJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Turns the items array of the scheduled-messages response into a list of objects.
     */
    private fun scheduled(me: ServerUser, chatId: String) = me.call("GET", "/chats/$chatId/scheduled").getJSONArray("items")
        .let { items -> (0 until items.length()).map { items.getJSONObject(it) } }

    /** The day the schedule picker offers first: five minutes from now, so tomorrow near midnight. */
    private fun offeredDay() = LocalDateTime.now().plusMinutes(5).toLocalDate()

    /** Confirms the day (optionally another one) and then the time the schedule picker offers. */
    private fun pickScheduleTime(day: LocalDate? = null) {
        // Takes the OK label from the platform's resources so it matches what the dialogs show.
        val ok = compose.activity.getString(android.R.string.ok)
        compose.waitForText(ok)
        if (day != null) {
            // The calendar opens on the offered day's month; if the wanted day is in another
            // month, it pages forward once, and only once. A day one after the offered day falls
            // in the next month at most.
            if (day.month != offeredDay().month) compose.onNodeWithContentDescription("Change to next month").performClick()
            // Day cells are found by their full accessible name, formatted in US English as
            // weekday, month name, day and year.
            compose.onNodeWithText(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))).performClick()
        }
        // The first OK confirms the date; the time dialog then shows its own OK, which confirms
        // the time.
        compose.onNodeWithText(ok).performClick()
        compose.waitForText(ok)
        compose.onNodeWithText(ok).performClick()
    }

    @Test
    fun scheduleRescheduleCancelAndSendAtItsTime() {
        // Enables the PATCH used later to move the scheduled time forward.
        allowPatchRequests()
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        compose.onNode(hasSetTextAction()).performTextInput("see you later")
        compose.onNodeWithContentDescription(compose.text(R.string.chat_schedule)).performClick()
        pickScheduleTime()
        compose.waitAsTimePasses(15_000) { scheduled(me, chatId).size == 1 }
        // single also checks that there is exactly one scheduled item.
        val id = scheduled(me, chatId).single().getString("id")

        // The scheduled messages screen is reached through the top bar's more menu.
        compose.onNodeWithContentDescription(compose.text(R.string.chat_action_more)).performClick()
        compose.onNodeWithText(compose.text(R.string.chat_scheduled_title)).performClick()
        compose.waitForText("see you later")
        // Reschedule to the day after the offered one.
        val dayAfterOffered = offeredDay().plusDays(1)
        compose.onNodeWithText(compose.text(R.string.chat_scheduled_reschedule)).performClick()
        pickScheduleTime(dayAfterOffered)
        compose.waitAsTimePasses(15_000) {
            // The server stores an instant; it is turned into a date in the device's zone before
            // comparing with the wanted day.
            Instant.parse(scheduled(me, chatId).single().getString("scheduledAt")).atZone(ZoneId.systemDefault()).toLocalDate() == dayAfterOffered
        }
        // A second message scheduled from this screen, then cancelled.
        compose.onNode(hasSetTextAction()).performTextInput("never mind")
        // On the scheduled screen the send button schedules, so it opens the picker.
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_send)).performClick()
        pickScheduleTime()
        // Waits for both the server's count and the screen's two delete buttons, so the tap below
        // hits a settled list.
        compose.waitAsTimePasses(15_000) { scheduled(me, chatId).size == 2 && compose.onAllNodesWithText(compose.text(R.string.chat_scheduled_delete)).fetchSemanticsNodes().size == 2 }
        // The later one of the two is the rescheduled one, so the first Delete button is the one for "never mind".
        compose.onAllNodesWithText(compose.text(R.string.chat_scheduled_delete))[0].performClick()
        // Only the rescheduled message's id may remain.
        compose.waitAsTimePasses(15_000) { scheduled(me, chatId).map { it.getString("id") } == listOf(id) }

        // Its time comes (brought forward on the server instead of waiting a day): it is sent to the peer.
        me.call("PATCH", "/scheduled/$id", JSONObject().put("scheduledAt", Instant.now().plusSeconds(2).toString()))
        // Once sent, the message leaves the scheduled screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("see you later", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("see you later", 15_000)
        // Waits until the server's raw history, as the peer sees it, holds two messages.
        compose.waitUntil(15_000) { peer.rawMessages(chatId).size == 2 }
    }

    // The emoji picker is a sheet holding a text field: Robolectric loops laying it out wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h800dp")
    @Test
    fun scheduleMediaAndSticker() {
        val me = registerUser()
        val (_, chatId) = compose.openChatWithPeer(me)
        // A picked file is scheduled from the attachment preview.
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText("Файл")
        compose.onNodeWithText("Файл").performClick()
        compose.pickFile("plan.txt", "the plan".toByteArray())
        compose.waitForText(compose.text(R.string.chat_schedule))
        compose.onNodeWithText(compose.text(R.string.chat_schedule)).performClick()
        pickScheduleTime()
        // The scheduled file must be of media type and carry an uploaded media URL.
        compose.waitAsTimePasses(15_000) { scheduled(me, chatId).any { it.optString("contentType") == "media" && it.optString("mediaUrl").isNotEmpty() } }

        // A sticker is scheduled from the scheduled messages screen's sticker picker.
        compose.onNodeWithContentDescription(compose.text(R.string.chat_action_more)).performClick()
        compose.onNodeWithText(compose.text(R.string.chat_scheduled_title)).performClick()
        compose.waitForText("plan.txt")
        // Opens the sticker picker and waits for a sticker described by the thumbs-up emoji.
        compose.openStickers(hasContentDescription("👍"))
        // More than one node may carry this description, so the first is taken.
        compose.onAllNodesWithContentDescription("👍").onFirst().performClick()
        pickScheduleTime()
        // Sorting makes the check independent of the order the server lists items in.
        compose.waitAsTimePasses(15_000) { scheduled(me, chatId).map { it.optString("contentType") }.sorted() == listOf("media", "sticker") }
    }

    /**
     * Opt-in required by GlobalScope.async below.
     */
    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun disappearingMessagesExpireOnBothSidesAndDraftsComeBack() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        // A draft shows in the chat's row, stays on reopening and reaches the account's other devices through the server.
        compose.onNode(hasSetTextAction()).performTextInput("half a thought")
        // Leaving the chat is what makes its row show the draft.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("${compose.text(R.string.chatlist_draft_prefix)} half a thought")
        compose.onNodeWithText(peer.username).performClick()
        // The restored draft is found in the text field's semantics configuration, rendered as a
        // string.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { "half a thought" in it.config.toString() } }
        val context = compose.activity.applicationContext
        // A second controller for the same user, with its own preferences file, reads drafts only
        // from the server as another device would.
        val otherDevice = DraftSyncController(
            kvRemote = KvRemoteDataSource(serverApi, me.token),
            e2eeKeyManager = E2eeKeyManager(context),
            prefs = context.getSharedPreferences("other_device_drafts", 0),
            scope = CoroutineScope(Dispatchers.Main),
            ownerUserId = me.id,
        )
        // refresh schedules work on the main dispatcher; waitForIdle lets it run before the draft
        // is read.
        compose.waitUntil(15_000) { otherDevice.refresh(); compose.waitForIdle(); otherDevice.getDraft(chatId)?.text == "half a thought" }
        // Stops the extra controller before the test goes on.
        otherDevice.cancel()

        // The timer is set from the chat's profile; the UI offers days, so the server's timer is then cut to seconds.
        compose.onNodeWithText(peer.username).performClick()
        compose.waitForText(compose.text(R.string.chat_disappearing_title))
        // The option labelled with one day sets the timer to a day.
        compose.onNodeWithText(compose.text(R.string.group_manage_ban_days, 1)).performClick()
        fun ttl() = me.call("GET", "/chats").getJSONArray("items").let { items ->
            (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("id") == chatId }.getInt("disappearingTtlSeconds")
        }
        // One day is 24 × 60 × 60 = 86,400 seconds.
        compose.waitUntil(15_000) { ttl() == 86_400 }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Three seconds is set through the API, since the UI only offers whole days.
        me.call("PUT", "/chats/$chatId/disappearing", JSONObject().put("ttlSeconds", 3))
        val socket = peer.socket()
        try {
            // Subscribes to expiry events before sending, so the peer's event cannot be missed.
            val expired = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) {
                socket.events.filterIsInstance<RealtimeEvent.MessageExpired>().first { it.chatId == chatId }
            }
            compose.onNode(hasSetTextAction()).performTextInput("poof")
            compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_send)).performClick()
            compose.waitForText("poof")
            // The message first shows, then vanishes from the screen when its timer ends.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("poof", substring = true).fetchSemanticsNodes().isEmpty() }
            compose.waitUntil(10_000) { expired.isCompleted }
            // After expiry the peer's raw history holds exactly one message.
            assertEquals(1, peer.rawMessages(chatId).size)
        } finally {
            socket.release()
        }
    }
}
