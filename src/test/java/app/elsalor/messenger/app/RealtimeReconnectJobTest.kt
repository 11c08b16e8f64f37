/*
 * Checks that a signed-in app's realtime client reconnects after its socket drops. It reads the
 * stored token to get the user id, closes the private Socket.IO socket through reflection, and
 * then fires the registered network callbacks so the app restores the connection.
 */
package app.elsalor.messenger.app

import android.net.ConnectivityManager
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.elsalor.messenger.app.config.buildAppEnvironment
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in app's realtime connection comes back when the network does. */
@RunWith(RobolectricTestRunner::class)
class RealtimeReconnectJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun connectionLostWithTheNetworkReturnsWhenTheNetworkIsAvailable() {
        compose.signUp()
        val app = compose.activity.application as ElsalorNativeApplication
        // The stored token is the one signUp saved.
        val token = runBlocking { AndroidKeystoreSessionTokenStore(app).readToken()!! }
        // Decodes the token's middle dot-separated segment, the JWT payload, with URL-safe Base64
        // to read its userId.
        val userId = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getString("userId")
        // Uses the same socket URL the app's environment builds, so this is the client the app
        // keeps.
        val client = app.ensureRealtimeClient(buildAppEnvironment().socketBaseUrl, token, userId)!!
        compose.waitUntil(15_000) { client.connectionState.value == ConnectionState.Connected }

        // The network goes: the socket closes and Socket.IO stops retrying on its own.
        (RealtimeClient::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(client) as Socket).disconnect()
        // Losing the socket moves the client into Reconnecting rather than Disconnected.
        compose.waitUntil(5_000) { client.connectionState.value == ConnectionState.Reconnecting }

        // The network comes back: the callback the signed-in shell registered reconnects.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every callback registered with the shadow connectivity manager.
        // This expects an active network to exist.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        compose.waitUntil(15_000) { client.connectionState.value == ConnectionState.Connected }
    }
}
