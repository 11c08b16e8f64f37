package app.elsalor.messenger.app

import android.app.job.JobScheduler
import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/**
 * Restore on start and log out, with the server reachable or not: the app is pointed at a relay in front of
 * the replacement server that answers 503 while [ServerRelay.up] is false.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreJobTest {
    private val relay = ServerRelay()

    init {
        SoftwareAndroidKeyStore.install()
        // No credential provider on this machine (Robolectric's stand-in service never answers).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreServer() {
        relay.stop()
    }

    /** A new start of the app: the session view model is made anew and restores the stored session. */
    private fun coldStart() {
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
    }

    private fun bootstrapStatus(token: String): Int {
        val connection = URL("$serverApi/mobile/bootstrap").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.responseCode
    }

    @Test
    fun aStoredSessionRestoresAndAFailedRestoreOffersRetryAndAnotherAccount() {
        compose.signUp()
        coldStart()
        compose.waitForText(compose.text(R.string.nav_chats))

        relay.up = false
        coldStart()
        compose.waitForText(compose.text(R.string.auth_action_use_another_account))
        relay.up = true
        compose.onNodeWithText(compose.text(R.string.auth_action_retry)).performClick()
        compose.waitForText(compose.text(R.string.nav_chats))

        relay.up = false
        coldStart()
        compose.waitForText(compose.text(R.string.auth_action_use_another_account))
        compose.onNodeWithText(compose.text(R.string.auth_action_use_another_account)).performClick()
        compose.waitForText("Сохраненная сессия очищена.")
        assertEquals(null, runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() })
    }

    private fun logOut() {
        compose.onNodeWithContentDescription(compose.text(R.string.nav_settings)).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(compose.text(R.string.settings_logout)))
        // On a loaded machine a tap on the button was once lost (cause not found): it is tapped again while it shows.
        var tapped = 0L
        try {
            compose.waitUntil(90_000) {
                if (compose.onAllNodesWithText(compose.text(R.string.settings_logout)).fetchSemanticsNodes().isNotEmpty() && System.currentTimeMillis() - tapped > 10_000) {
                    compose.onNodeWithText(compose.text(R.string.settings_logout)).performClick()
                    tapped = System.currentTimeMillis()
                }
                compose.onAllNodesWithText(compose.text(R.string.auth_title_login)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("no sign-in screen after logout; the screen: " + compose.onAllNodes(isRoot()).let { roots -> (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } }, e)
        }
    }

    @Test
    fun logOutReturnsToSignInAndRevokesTheSessionOnceTheServerIsBack() {
        compose.signUp()
        val token = runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() }!!
        relay.up = false
        logOut()
        // The revocation stays queued and its retry job is scheduled.
        compose.waitUntil(10_000) { compose.activity.applicationContext.getSystemService(JobScheduler::class.java).getPendingJob(5805) != null }
        assertEquals(200, bootstrapStatus(token))

        // Once the server answers, the next logout sends the queued revocation too, and unregisters this device's
        // push binding (made here from another session of the account, so only the unregistration removes it).
        relay.up = true
        val username = compose.signUp()
        val installation = JSONObject().put("installationId", PushPreferences.getOrCreateInstallationId(compose.activity))
        val elsewhere = signInElsewhere(username)
        elsewhere.call("POST", "/push/devices/register", JSONObject(installation.toString()).put("token", "fcm-token"))
        val secondToken = runBlocking { AndroidKeystoreSessionTokenStore(compose.activity).readToken() }!!
        logOut()
        compose.waitAsTimePasses(15_000) { bootstrapStatus(token) == 401 && bootstrapStatus(secondToken) == 401 }
        assertEquals(false, elsewhere.call("POST", "/push/devices/unregister", installation).getBoolean("removed"))
    }
}
