/*
 * Unit tests for push handling: how notification data is redacted under an account policy, which
 * alert events an account snapshot lets through, and which notification channel id is chosen from
 * sound, vibration and badge settings. Each test builds its policy with the policy helper, then
 * passes fixed maps, chat lists or settings to the functions under test and compares exact
 * results. The tests share no state.
 */
package app.elsalor.messenger.feature.push

import app.elsalor.messenger.core.common.model.AccountAlertChat
import app.elsalor.messenger.core.common.model.AccountAlertSnapshot
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountToggle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PushPolicyTest {
    /**
     * Maps every toggle to its default, except that each toggle passed in becomes false. A toggle
     * whose default is already false stays false, so naming it changes nothing, and policy() with
     * no arguments gives the plain defaults.
     */
    private fun policy(vararg off: AccountToggle) =
        AccountPolicy(AccountToggle.entries.associateWith { it.defaultValue && it !in off })

    @Test
    fun redactionHidesSenderAndPreviewAsThePolicySays() {
        // The body begins with the title and ": ", which the no-sender case expects to be cut off,
        // leaving only the text after it.
        val data = mapOf("title" to "Ann", "body" to "Ann: hi there", "isGroup" to "true", "senderAvatar" to "a.png")
        val open = redactNotificationData(policy(), data, "Elsalor")
        assertEquals("Ann", open["title"])
        assertEquals("Ann: hi there", open["body"])
        // badgeEnabled is not in the input map; the redaction adds it from the Badge toggle, as
        // "true" here and "false" once Badge is off.
        assertEquals("true", open["badgeEnabled"])

        // With ShowSender off, the title becomes the fallback passed as the third argument and the
        // avatar key is dropped.
        val noSender = redactNotificationData(policy(AccountToggle.ShowSender, AccountToggle.Badge), data, "Elsalor")
        assertEquals("Elsalor", noSender["title"])
        assertEquals("hi there", noSender["body"])
        assertEquals(null, noSender["senderAvatar"])
        assertEquals("false", noSender["badgeEnabled"])
        // A second pass does not strip the body again.
        assertEquals("hi there", redactNotificationData(policy(AccountToggle.ShowSender), noSender, "Elsalor")["body"])

        // With ShowPreview off, the body stays in the map as an empty string rather than being
        // removed.
        assertEquals("", redactNotificationData(policy(AccountToggle.ShowPreview), data, "Elsalor")["body"])
    }

    @Test
    fun alertPolicyFollowsBlocksArchiveMuteAndToggles() {
        // The list covers an open direct chat, a muted group and an archived direct chat; each
        // direct chat has one peer, which the call checks rely on.
        val chats = listOf(
            AccountAlertChat("dm", isGroup = false, archived = false, muted = false, peers = setOf("bob")),
            AccountAlertChat("muted", isGroup = true, archived = false, muted = true, peers = setOf("bob", "eve")),
            AccountAlertChat("old", isGroup = false, archived = true, muted = false, peers = setOf("eve")),
        )
        // Only MissedCalls is switched off, and the blocked id belongs to no chat.
        val snapshot = AccountAlertSnapshot(policy(AccountToggle.MissedCalls), chats, blockedIds = setOf("mallory"))
        assertTrue(snapshot.allows("message:new", chatId = "dm"))
        // A chat id missing from the list is refused, so a message needs a known chat.
        assertFalse(snapshot.allows("message:new", chatId = "unknown"))
        assertFalse(snapshot.allows("message:new", chatId = "muted"))
        assertTrue(snapshot.allows("message:new", chatId = "muted", mentioned = true))
        assertFalse(snapshot.allows("message:new", chatId = "old"))
        // Reactions are off by default, missed calls were switched off.
        assertFalse(snapshot.allows("reaction:added", chatId = "dm"))
        // Call events are judged by caller id instead of chat id.
        assertFalse(snapshot.allows("call:missed", callerId = "bob"))
        assertTrue(snapshot.allows("call:incoming", callerId = "bob"))
        // A blocked caller is refused even though no chat mentions that id.
        assertFalse(snapshot.allows("call:incoming", callerId = "mallory"))
        // A caller whose direct chat is archived rings nowhere; call ends always pass.
        assertFalse(snapshot.allows("call:incoming", callerId = "eve"))
        assertTrue(snapshot.allows("call:ended", callerId = "mallory"))
    }

    @Test
    fun notificationChannelFollowsSoundVibrationAndBadge() {
        // Five true flags turn every setting on; the copies below turn single flags off.
        val all = NotificationSettings(true, true, true, true, true)
        assertEquals("messages", NotificationChannels.messageChannelId(all))
        // With sound and vibration off and no badge, the expected id gains "_silent" and then
        // "_no_badge".
        assertEquals("messages_silent_no_badge", NotificationChannels.messageChannelId(all.copy(messageSoundsEnabled = false, vibrationEnabled = false), badgeEnabled = false))
        assertEquals("calls_incoming_no_vibration", NotificationChannels.callChannelId(all.copy(callVibrationEnabled = false)))
    }
}
