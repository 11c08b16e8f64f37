/*
 * Runs push delivery end to end against a live server, whose address comes from a system property
 * or a local default. Each test registers new accounts over HTTP, stores a session as sign-in
 * does, and hands FCM-shaped data messages straight to ElsalorMessagingService. It then reads the
 * posted notifications, their intents and channels, or the call service they start. Account
 * preferences are changed on the server between deliveries to check the sender and preview
 * redaction and the no-badge channel, and a realtime socket places a real call to test ringing and
 * cancellation.
 */
package app.elsalor.messenger.feature.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.app.MainActivity
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.toExternalEntryRequest
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.remote.HttpChatRemoteDataSource
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push delivered to ElsalorMessagingService as FCM would deliver it, for an account on the replacement server. */
@RunWith(RobolectricTestRunner::class)
class PushDeliveryJobTest {
    /**
     * Installed before any store is created, so the keystore-backed token store can run on the
     * JVM.
     */
    init { SoftwareAndroidKeyStore.install() }

    /**
     * The trailing slash is trimmed so the path segments appended below do not produce a double
     * slash.
     */
    private val server = (System.getProperty("elsalor.server") ?: "http://127.0.0.1:8787").trimEnd('/')
    private val api = "$server/api"
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * The shadow exposes every notification posted through the manager, so tests can read them
     * back.
     */
    private val notifications = shadowOf(manager)

    private class Account(val id: String, val token: String)

    /**
     * Creates a new account on each call with a random username, so repeated runs do not collide
     * on the server.
     */
    private fun register(): Account {
        val connection = URL("$api/auth/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val username = "push" + UUID.randomUUID().toString().replace("-", "").take(10)
        connection.outputStream.use { it.write(JSONObject().put("username", username).put("password", "correct horse 42").toString().toByteArray()) }
        val token = JSONObject(connection.inputStream.bufferedReader().readText()).getString("token")
        // The user id is read from the token's second dot-separated segment, decoded as URL-safe
        // Base64 JSON.
        return Account(JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId"), token)
    }

    /** What the app stores on sign-in: the session token and the active push session. */
    private fun signIn(account: Account) = runBlocking {
        AndroidKeystoreSessionTokenStore(context).writeToken(account.token)
        // Both calls must report success, otherwise later pushes are checked against a session
        // that was never set up.
        assertTrue(PushPreferences.activateSession(context, account.id, account.token, api))
        // Without a Firebase configuration the app's own skip applies and registration counts as done.
        assertTrue(PushRegistrar.ensureRegistered(context, api, account.token, "1.0", account.id))
    }

    // The JVM's HttpURLConnection refuses PATCH, which Android's allows, so the switch goes through java.net.http.
    private fun patchPreferences(account: Account, json: String) {
        // Sends the preference change as the given account, authorized by its bearer token.
        val patch = HttpRequest.newBuilder(URI("$api/users/me/preferences")).header("Authorization", "Bearer ${account.token}")
            .header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(json)).build()
        // Any status other than 200 fails the test, so a rejected preference change cannot go
        // unnoticed.
        assertEquals(200, HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(patch, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    /**
     * Builds a new service for each push, calls onMessageReceived directly, then runs the work
     * queued on the main looper so its notification or service start is visible.
     */
    private fun deliver(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(ElsalorMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun messagePushShowsItsNotificationRedactedByPolicyAndOpensTheChat() = runBlocking {
        val me = register()
        val ann = register()
        // Ann opens the direct chat with me, so the chat id belongs to the signed-in account.
        val chatId = HttpChatRemoteDataSource(api, ann.token).createDirectChatWithUser(me.id)
        signIn(me)

        val push = arrayOf("type" to "message:new", "recipientId" to me.id, "chatId" to chatId, "title" to "Ann", "body" to "hi there")
        deliver(*push)
        // Exactly one notification is expected per delivery, which is why each later delivery is
        // preceded by cancelAll.
        val shown = notifications.allNotifications.single()
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi there", shown.extras.getString(Notification.EXTRA_TEXT))
        val opened = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The tap intent opens MainActivity, and its extras resolve to the chat route with Ann's
        // title.
        assertEquals(AppRoute.Chat(chatId, "Ann"), opened.toExternalEntryRequest()!!.route)

        // The account hides the sender, then the preview: the title becomes generic, then the body empty.
        patchPreferences(me, """{"showSender":false}""")
        manager.cancelAll()
        deliver(*push)
        val redacted = notifications.allNotifications.single()
        // Only the title changes with showSender off: the body is still shown.
        assertEquals("Elsalor", redacted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi there", redacted.extras.getString(Notification.EXTRA_TEXT))
        patchPreferences(me, """{"showPreview":false}""")
        manager.cancelAll()
        deliver(*push)
        // orEmpty lets the check pass whether the hidden preview is stored as an empty string or
        // left out.
        assertEquals("", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT).orEmpty())
        // With the badge off it goes to the no-badge variant of the channel, which vibrates as the channel does.
        patchPreferences(me, """{"badge":false}""")
        manager.cancelAll()
        deliver(*push)
        // The channel is looked up from the notification itself, to check which channel the push
        // went to.
        val noBadge = manager.getNotificationChannel(notifications.allNotifications.single().channelId)
        assertEquals("messages_no_badge", noBadge.id)
        assertTrue(noBadge.shouldVibrate())

        // A push for another account, or for a chat the account doesn't have, shows nothing.
        manager.cancelAll()
        // The recipient is Ann while the signed-in account is me, so the push does not belong to
        // this session.
        deliver("type" to "message:new", "recipientId" to ann.id, "chatId" to chatId, "title" to "x", "body" to "y")
        // The recipient matches, but the chat id is not one the account has.
        deliver("type" to "message:new", "recipientId" to me.id, "chatId" to "nochat", "title" to "x", "body" to "y")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun incomingCallPushRingsThroughTheServiceAndACancelDismissesIt() = runBlocking {
        val me = register()
        val bob = register()
        HttpChatRemoteDataSource(api, bob.token).createDirectChatWithUser(me.id)
        signIn(me)
        // A random call id keeps this call apart from any earlier run.
        val callId = UUID.randomUUID().toString()
        // The socket URL is built from the HTTP address by swapping the scheme, as Bob would
        // connect.
        val bobSocket = RealtimeClient("${server.replace("http", "ws")}/socket.io", bob.token, bob.id)
        try {
            // Gives the socket up to 15 seconds to connect before the call is placed.
            withTimeout(15_000) { bobSocket.connectionState.first { it == ConnectionState.Connected } }
            val initiated = bobSocket.emitWithAck("call:initiate", JSONObject().put("to", me.id).put("callId", callId).put("callType", "video"))
            // The ack JSON is passed as the failure message so a refused call shows the server's
            // answer.
            assertTrue(initiated.toString(), initiated.optBoolean("ok"))

            // createdAt is set to now, so the call counts as current when the push arrives.
            deliver("type" to "call:incoming", "recipientId" to me.id, "callId" to callId, "callerId" to bob.id, "callerName" to "Bob", "callType" to "video", "createdAt" to Instant.now().toString())
            val started = shadowOf(context).nextStartedService
            assertEquals(IncomingCallService::class.java.name, started.component!!.className)
            val service = Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
            val ringing = shadowOf(service).lastForegroundNotification
            assertEquals("Bob is calling", ringing.extras.getString(Notification.EXTRA_TEXT))

            // The cancel push for the same call id stops the ringing service and clears the active
            // alert.
            deliver("type" to "call:cancelled", "recipientId" to me.id, "callId" to callId)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertNull(IncomingCallAlerts.active(context))
        } finally {
            // Releases Bob's socket even when an assertion fails, so no connection outlives the
            // test.
            bobSocket.release()
        }
    }
}
