/*
 * Tests the services behind incoming and ongoing calls under Robolectric. An incoming call alert,
 * tied to the active push session, starts IncomingCallService, which shows a ringing foreground
 * notification until the alert is dismissed. The call foreground services, when started with no
 * call, still post a foreground notification before stopping themselves.
 */
package app.elsalor.messenger.feature.push

import android.app.Application
import android.app.Notification
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.feature.calls.CallForegroundService
import app.elsalor.messenger.feature.calls.GroupCallControllerRegistry
import app.elsalor.messenger.feature.calls.GroupCallForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallServiceTest {
    @Test
    fun aPresentedCallRingsUntilItIsDismissed() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Makes u1 the active session, so the alert's recipient and session key match what the app
        // has stored.
        PushPreferences.activateSession(context, "u1", "token-1")
        // Expires 20 seconds ahead, so it is still valid when it is presented.
        val alert = IncomingCallAlert(
            callId = "call-1", callerId = "bob", callerName = "Bob", callType = "video", recipientId = "u1",
            sessionKey = PushPreferences.activeSessionKey(context)!!, expiresAtMs = System.currentTimeMillis() + 20_000,
        )
        IncomingCallAlerts.present(context, alert)

        // Robolectric records the start instead of running the service, so the test builds the
        // service from the recorded intent.
        val started = shadowOf(context).nextStartedService
        assertEquals(IncomingCallService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Incoming video call", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bob is calling", notification.extras.getString(Notification.EXTRA_TEXT))
        // The actions are checked in order: Decline comes before Answer.
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })

        IncomingCallAlerts.dismiss(context, "call-1")
        // Runs the work that dismiss posts to the main looper, so the service can stop before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(IncomingCallAlerts.active(context))
    }

    @Test
    fun callServicesStartedWithNoCallLeftComeToTheForegroundBeforeStopping() {
        // Started through startForegroundService for a call that is already gone: the system still requires
        // startForeground before the service stops.
        GroupCallControllerRegistry.current = null
        // Both service types go through the same check, with no controller registered.
        for (service in listOf(startedWithNoCall(CallForegroundService::class.java), startedWithNoCall(GroupCallForegroundService::class.java))) {
            // The class name is passed as the assertion message so a failure shows which service
            // broke the rule.
            assertNotNull(service.javaClass.simpleName, shadowOf(service).lastForegroundNotification)
            assertTrue(service.javaClass.simpleName, shadowOf(service).isStoppedBySelf)
        }
    }

    /**
     * Starts the service with no intent extras, so it has no call to show.
     */
    private fun <T : Service> startedWithNoCall(type: Class<T>): T = Robolectric.buildService(type).create().startCommand(0, 1).get()
}
