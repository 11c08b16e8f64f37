/*
 * Covers profile editing from settings, checked against the server. One test edits the bio and
 * phone and saves them, then picks a quick-reaction emoji. It reads all three back from the
 * bootstrap endpoint through a second sign-in. The other test picks a 300 by 200 PNG through the
 * file picker and saves its square crop as the avatar. It then checks that the server's avatar URL
 * contains /uploads/ and waits for the picture on both the profile and the settings card.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsProfileJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun profileEditsAreSavedOnTheServer() {
        val username = compose.signUp()
        compose.openSettings()
        // The profile opens from the account card at the top of the settings.
        compose.waitForText("@$username")
        compose.onNodeWithText("@$username").performClick()
        // Edit mode opens from the edit icon; the fields are then matched by their label text
        // together with a set-text action.
        compose.onNodeWithContentDescription(compose.text(R.string.common_edit)).performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.profile_field_bio))).performTextReplacement("Likes tea")
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.profile_field_phone))).performTextReplacement("+15550100")
        compose.onNodeWithContentDescription(compose.text(R.string.common_save)).performClick()
        // Waits for the saved notice and then for the new bio, so the later server read does not
        // race the save.
        compose.waitForText(compose.text(R.string.profile_saved))
        compose.waitForText("Likes tea")
        // The emoji is scrolled into view and its OnClick semantics action is invoked directly,
        // which does not depend on a touch landing on the chip.
        compose.onNodeWithText("🔥").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        val other = signInElsewhere(username)
        // Polls the server for up to 15 seconds until the emoji is stored; bio and phone, saved
        // earlier with the explicit save, are then read from one more bootstrap call.
        compose.waitUntil(15_000) { other.call("GET", "/mobile/bootstrap").getJSONObject("user").optString("quickReactionEmoji") == "🔥" }
        val saved = other.call("GET", "/mobile/bootstrap").getJSONObject("user")
        assertEquals("Likes tea" to "+15550100", saved.getString("bio") to saved.getString("phone"))
    }

    @Test
    fun avatarIsCroppedUploadedAndShown() {
        val username = compose.signUp()
        // The picture's expected content description is the username with its first character
        // uppercased; for example, alice becomes Alice.
        val name = username.replaceFirstChar { it.uppercase() }
        compose.openSettings()
        compose.waitForText("@$username")
        compose.onNodeWithText("@$username").performClick()
        compose.onNodeWithText(compose.text(R.string.profile_change_avatar)).performClick()
        // A 300 by 200 RGB image with every pixel at zero, encoded as PNG by the JDK's ImageIO;
        // because it is wider than tall, the square crop has to cut it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        compose.pickFile("me.png", png)
        // The square crop of the picture is saved and uploaded as the avatar.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(compose.text(R.string.crop_image)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(compose.text(R.string.crop_save_avatar)).performClick()
        compose.waitForText(compose.text(R.string.profile_avatar_updated))
        val avatar = signInElsewhere(username).call("GET", "/mobile/bootstrap").getJSONObject("user").getString("avatar")
        // The URL is passed as the assertion message, so a failure shows what the server returned.
        assertTrue(avatar, avatar.contains("/uploads/"))
        // The avatar shows the picture (named for the user) in place of the initials, here and on the settings card.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
        // Going back to the settings list checks the card there as well as the profile.
        compose.onNodeWithContentDescription(compose.text(R.string.common_back)).performClick()
        compose.waitForText("@$username")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
    }
}
