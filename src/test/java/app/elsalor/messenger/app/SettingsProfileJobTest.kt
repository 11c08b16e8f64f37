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
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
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
        compose.waitUntil(15_000) { other.call("GET", "/mobile/bootstrap").getJSONObject("user").optString("quickReactionEmoji") == "🔥" }
        val saved = other.call("GET", "/mobile/bootstrap").getJSONObject("user")
        assertEquals("Likes tea" to "+15550100", saved.getString("bio") to saved.getString("phone"))
    }
}
