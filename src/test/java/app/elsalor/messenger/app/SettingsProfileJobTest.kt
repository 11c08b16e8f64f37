package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import org.robolectric.Shadows.shadowOf
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONObject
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
        compose.onNodeWithContentDescription(compose.text(R.string.common_edit)).performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.profile_field_bio))).performTextReplacement("Likes tea")
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.profile_field_phone))).performTextReplacement("+15550100")
        compose.onNodeWithContentDescription(compose.text(R.string.common_save)).performClick()
        compose.waitForText(compose.text(R.string.profile_saved))
        compose.waitForText("Likes tea")
        compose.onNodeWithText("🔥").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        val other = signInElsewhere(username)
        compose.waitUntil(15_000) { (serverCall("GET", "/mobile/bootstrap", token = other) as JSONObject).getJSONObject("user").optString("quickReactionEmoji") == "🔥" }
        val saved = (serverCall("GET", "/mobile/bootstrap", token = other) as JSONObject).getJSONObject("user")
        assertEquals("Likes tea" to "+15550100", saved.getString("bio") to saved.getString("phone"))

        // Avatar: the picker returns a photo, the crop screen saves it square, the upload replaces the avatar.
        val photo = File(compose.activity.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText(compose.text(R.string.profile_change_avatar)).performScrollTo().performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.waitForText(compose.text(R.string.crop_save_avatar))
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in compose.onNodeWithText(compose.text(R.string.crop_save_avatar)).fetchSemanticsNode().config }
        compose.onNodeWithText(compose.text(R.string.crop_save_avatar)).performClick()
        compose.waitForText(compose.text(R.string.profile_avatar_updated))
        assertTrue((serverCall("GET", "/mobile/bootstrap", token = other) as JSONObject).getJSONObject("user").getString("avatar").isNotBlank())
    }
}
