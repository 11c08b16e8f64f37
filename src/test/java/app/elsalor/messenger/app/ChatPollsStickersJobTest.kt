/*
 * Runs the location and poll flows from the chat's attachment sheet against a peer chat opened by
 * openChatWithPeer. Each result is checked in the UI and also in the peer's raw server messages,
 * which are polled until they show the shared location, the poll, its vote or its closing.
 */
package app.elsalor.messenger.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Robolectric loops forever laying out a Dialog that holds a text field on screens wider than 320dp
// (robolectric/robolectric#8460); the poll dialog has text fields, so these run on a 320dp screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class ChatPollsStickersJobTest {
    init {
        // This runs before the compose rule below is built, because init blocks and property
        // initializers run in declaration order.
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun shareLocation() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        // Share a location: the device has a fix once location access is granted.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The shadow of the location manager lets the test inject fixes the app will receive.
        val locations = shadowOf(compose.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText(compose.text(R.string.location_share_title))
        compose.onNodeWithText(compose.text(R.string.location_share_title)).performClick()
        val share = hasText(compose.text(R.string.location_share_action)) and isEnabled()
        // A fresh fix is simulated on every check until the share action turns enabled, so a fix
        // sent before the app starts listening is not the only one.
        compose.waitAsTimePasses(20_000) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Stamping the fix with the current time gives it a current timestamp rather than
                // the default.
                latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis()
            })
            compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty()
        }
        // More than one node may carry the enabled share label, so the last one is clicked.
        compose.onAllNodes(share).onLast().performClick()
        // The peer must see a message whose location object has lat 52.52, the latitude simulated
        // above.
        compose.waitAsTimePasses(20_000) { peer.rawMessages(chatId).any { it.optJSONObject("location")?.optDouble("lat") == 52.52 } }
    }

    @Test
    fun createVoteAndClosePoll() {
        val me = registerUser()
        val (peer, chatId) = compose.openChatWithPeer(me)
        // Returns the poll object of the first of the peer's raw messages that has one, or null if
        // none does yet.
        fun poll(): JSONObject? = peer.rawMessages(chatId).firstNotNullOfOrNull { it.optJSONObject("poll") }

        // Create a poll from the attachment sheet.
        compose.onNodeWithContentDescription(compose.text(R.string.ds_composer_attach)).performClick()
        compose.waitForText(compose.text(R.string.chat_poll_create_description))
        compose.onNodeWithText(compose.text(R.string.chat_poll_create_description)).performClick()
        compose.waitForText(compose.text(R.string.chat_poll_question_hint))
        // The dialog's text fields are taken in order: the question first, then the two options.
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextInput("Tea or coffee?")
        fields[1].performTextInput("Tea")
        fields[2].performTextInput("Coffee")
        compose.onNodeWithText(compose.text(R.string.chat_poll_submit)).performClick()
        compose.waitAsTimePasses(20_000) { poll()?.getString("question") == "Tea or coffee?" }
        compose.waitForText("Coffee")

        // Vote, then close it from the message menu.
        compose.onNodeWithText("Coffee").performClick()
        // Option index 1 is "Coffee", the second option entered, so its count reaching 1 confirms
        // the click was recorded as a vote.
        compose.waitAsTimePasses(20_000) { poll()!!.getJSONArray("options").getJSONObject(1).getInt("voteCount") == 1 }
        // The bubble's own long press (a touch at its centre lands on an option row, which takes the press).
        compose.onNodeWithText("Tea or coffee?", substring = true).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForText(compose.text(R.string.chat_poll_close))
        compose.onNodeWithText(compose.text(R.string.chat_poll_close)).performClick()
        // The server's poll must report isClosed before the UI's final-results label is awaited.
        compose.waitAsTimePasses(20_000) { poll()!!.getBoolean("isClosed") }
        compose.waitForText(compose.text(R.string.chat_poll_final_results))

    }
}
