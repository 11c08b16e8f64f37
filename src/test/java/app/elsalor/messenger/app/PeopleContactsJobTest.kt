package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleContactsJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchFindsAPersonAndAddsThemToContacts() {
        val username = compose.signUp()
        val friendName = uniqueUsername("f")
        registerUser(friendName)

        val people = compose.text(R.string.nav_people)
        compose.onNode(hasContentDescription(people) and hasClickAction()).performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.account_people))).performTextInput(friendName)
        compose.waitForText("@$friendName")
        compose.onNodeWithContentDescription(compose.text(R.string.account_add)).performClick()
        // The person becomes an account contact on the server.
        val other = signInElsewhere(username)
        compose.waitUntil(15_000) { other.call("GET", "/users/me/contacts").getJSONArray("items").length() == 1 }
        assertEquals(friendName, other.call("GET", "/users/me/contacts").getJSONArray("items").getJSONObject(0).getString("username"))
    }
}
