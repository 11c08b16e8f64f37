/*
 * Checks the settings file browser against media messages posted through the REST API. Alice sends
 * 52 photos and then one PDF into a direct chat with Bob, and then logs in on the device. The test
 * scrolls until the oldest photo appears, which requires a second page. It then filters by
 * documents and taps the PDF. It finishes by reading the activities that Robolectric recorded as
 * started and expects a view intent typed application/pdf.
 */
package app.elsalor.messenger.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAccountFilesJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Counts the matching nodes instead of asserting on one, so it returns false rather than
     * failing on zero or several matches and can be used inside waitUntil conditions.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun filesBrowseByTypePageOnAndOpen() {
        val alice = registerUser()
        val bob = registerUser()
        val chatId = alice.call("POST", "/chats/direct", JSONObject().put("userId", bob.id)).getString("chatId")
        fun post(name: String, type: String, url: String) =
            alice.call("POST", "/chats/$chatId/messages", JSONObject().put("mediaUrl", url).put("mediaType", type).put("mediaName", name))
        // One upload is reused by all 52 photo messages; only the names differ.
        val photo = alice.upload("p.png", "image/png", byteArrayOf(1, 2, 3))
        // 52 photos and a document: more than the server's page of 50, newest (the document) first.
        (0 until 52).forEach { post("photo%02d.png".format(it), "image/png", photo) }
        post("spec.pdf", "application/pdf", alice.upload("spec.pdf", "application/pdf", "%PDF-1.4".toByteArray()))

        compose.logIn(alice)
        compose.openSettings(R.string.management_files)
        compose.waitForText("spec.pdf")
        // Scrolling to the end of the first page loads the next one, which holds the oldest photos.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // performScrollToNode throws while photo00.png is not yet in the list, so each failure is
        // caught and the scroll retried until the next page arrives or 15 seconds pass.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("photo00.png")) }.isSuccess }

        compose.onNodeWithText(compose.text(R.string.management_documents)).performClick()
        // The documents filter counts as applied once the PDF is shown and the oldest photo is
        // gone.
        compose.waitUntil(15_000) { shown("spec.pdf") && !shown("photo00.png") }
        compose.onNodeWithText("spec.pdf").performClick()
        // The file is downloaded and handed to a viewer.
        var viewed: Intent? = null
        compose.waitUntil(15_000) {
            // Each nextStartedActivity call takes one intent off the recorded queue, and null ends
            // the sequence; the first view intent is kept and any intents before it are dropped.
            viewed = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            viewed != null
        }
        assertEquals("application/pdf", viewed?.type)
    }
}
