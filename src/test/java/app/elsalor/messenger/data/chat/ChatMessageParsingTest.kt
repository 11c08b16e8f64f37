/*
 * Checks the two message parsers: the REST parser, which takes a JSON object and the API base URL,
 * and the realtime parser, which takes a JSON object and the socket URL. Each test feeds one
 * hand-written payload and asserts the fields of the resulting message. Robolectric runs them
 * because both parsers work on the platform's org.json classes.
 */
package app.elsalor.messenger.data.chat

import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Reaction
import app.elsalor.messenger.data.chat.remote.parseRemoteChatMessage
import app.elsalor.messenger.data.realtime.parseRealtimeIncomingMessage
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMessageParsingTest {
    @Test
    fun restMessageReadsAlternativeKeysAndResolvesMediaAgainstTheOrigin() {
        // The payload uses "displayName", "time" and "reply_to_message_id" where other payloads
        // may use other keys, and holds several entries that should be filtered out.
        val message = parseRemoteChatMessage(
            JSONObject(
                """{"id":"m1","chatId":"c1","clientRequestId":"r1","senderId":"u1","displayName":"Alice","text":"null",
                "time":"2025-01-31T12:00:00.000Z","isMine":true,"read":true,"contentType":"video",
                "attachment":{"url":"uploads/x/clip.mp4","mimeType":"video/mp4","fileName":"round-video-1.mp4"},
                "reactions":[{"emoji":"👍","count":2,"userIds":["u2","u3"]},{"emoji":"","count":1}],
                "forwardedFrom":{"senderName":"Bob","text":"orig"},"mentionedUserIds":[" u2 ",""],"reply_to_message_id":"m0"}""",
            ),
            "http://127.0.0.1:8787/api/",
        )
        assertEquals("Alice", message.senderName)
        // The literal string "null" in "text" is read as no text, not as the four-letter word.
        assertNull(message.text)
        assertEquals("2025-01-31T12:00:00.000Z", message.createdAt)
        assertTrue(message.read)
        // The relative "uploads/x/clip.mp4" is resolved against the origin of the base URL, so the
        // "/api/" path is dropped rather than prefixed.
        assertEquals("http://127.0.0.1:8787/uploads/x/clip.mp4", message.mediaUrl)
        assertEquals("video/mp4", message.mediaType)
        // The payload has no explicit round-video flag; the attachment's file name is its only
        // hint.
        assertTrue(message.isRoundVideo)
        // A "video" content type with an attachment parses to the generic Media type.
        assertEquals(MessageContentType.Media, message.contentType)
        // The reaction with an empty emoji is dropped, and the kept one keeps both its count and
        // its user ids.
        assertEquals(listOf(Reaction("👍", 2, listOf("u2", "u3"))), message.reactions)
        assertEquals("Bob", message.forwardedFromSenderName)
        // Mention ids are trimmed, and blank ones are removed.
        assertEquals(listOf("u2"), message.mentionedUserIds)
        assertEquals("m0", message.replyToMessageId)
    }

    @Test
    fun realtimeMessageNeedsItsIdsAndReadsTextAsCiphertextWhenAnIvIsSet() {
        val socketUrl = "ws://127.0.0.1:8787/socket.io"
        // A realtime payload that has an "iv" puts "text" into encryptedText, not into the plain
        // text.
        val message = parseRealtimeIncomingMessage(
            JSONObject("""{"id":"m2","senderId":"u1","text":"Y2lwaGVy","iv":"aXY=","createdAt":"2025-01-31T12:00:00.000Z","mediaUrl":"/uploads/a.png"}"""),
            socketUrl,
        )
        assertEquals("Y2lwaGVy", message.encryptedText)
        assertEquals("aXY=", message.iv)
        // The socket URL's origin supplies the host, and its ws scheme becomes http for the media
        // link.
        assertEquals("http://127.0.0.1:8787/uploads/a.png", message.mediaUrl)
        // An object with only id and text lacks the sender and other required keys, so the parser
        // throws instead of returning a partial message.
        assertThrows(JSONException::class.java) { parseRealtimeIncomingMessage(JSONObject("""{"id":"m3","text":"x"}"""), socketUrl) }
    }
}
