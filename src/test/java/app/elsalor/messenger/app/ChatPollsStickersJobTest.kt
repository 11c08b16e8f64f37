package app.elsalor.messenger.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatPollsStickersJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitDriven(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        condition()
    }

    @Test
    fun shareLocation() {
        val me = registerUser()
        compose.logIn(me)
        val peer = ThreadPeer.register()
        val chatId = runBlocking { peer.remote.createDirectChatWithUser(me.id) }
        runBlocking { peer.repository(me.id).sendMessage(chatId, "hi there", UUID.randomUUID().toString()) }
        compose.waitForText(peer.username)
        compose.onNodeWithText(peer.username).performClick()
        compose.waitForText("hi there")
        // Share a location: the device has a fix once location access is granted.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(compose.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText(compose.text(R.string.location_share_title))
        compose.onNodeWithText(compose.text(R.string.location_share_title)).performClick()
        val share = hasText(compose.text(R.string.location_share_action)) and isEnabled()
        waitDriven {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis()
            })
            compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(share).onLast().performClick()
        waitDriven { peer.rawMessages(chatId).any { it.optJSONObject("location")?.optDouble("lat") == 52.52 } }
    }
}
