/*
 * Walks through adding a person from the People tab search, opening a chat from the resulting
 * contact, and removing that contact. A second session of the same account reads
 * /users/me/contacts, so each step is checked on the server as well as on screen.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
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
    fun searchAddsAPersonWhoShowsAsAContactThatOpensAChatAndCanBeRemoved() {
        val username = compose.signUp()
        val friend = registerUser(uniqueUsername("f"))
        // A contact row shows the handle and the "in app" label joined by " · "; the test finds
        // the row by that full text.
        val contact = "@${friend.username} · ${compose.text(R.string.contacts_in_elsalor)}"
        // A separate sign-in to the same account, used only to read the contact list from the
        // server.
        val other = signInElsewhere(username)
        // Queries the server again on each call, so serverHas sees fresh data each time it
        // evaluates.
        fun contacts() = other.call("GET", "/users/me/contacts").getJSONArray("items")

        compose.openTab(R.string.nav_people)
        // The search field is the editable node that shows the people placeholder.
        val search = hasSetTextAction() and hasText(compose.text(R.string.account_people))
        compose.onNode(search).performTextInput(friend.username)
        compose.waitForText("@${friend.username}")
        compose.onNodeWithContentDescription(compose.text(R.string.account_add)).performClick()
        // The person becomes an account contact on the server and shows among the People tab's contacts, added.
        compose.serverHas { contacts().getJSONObject(0).getString("username") == friend.username }
        compose.waitForText(contact)
        compose.onNodeWithContentDescription(compose.text(R.string.account_added)).assertExists()

        // The contact opens a chat with them.
        compose.onNode(search).performTextClearance()
        compose.onNodeWithText(contact).performClick()
        // The chat screen counts as open once its message composer shows its placeholder.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText(compose.text(R.string.ds_composer_placeholder))).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText(friend.displayName)
        Espresso.pressBack()

        // Removed from the People tab, they are no contact any more.
        compose.waitForText(compose.text(R.string.nav_chats))
        compose.openTab(R.string.nav_people)
        compose.waitForText(contact)
        // The menu button on the last matching row is taken, and its removal is then confirmed
        // with the platform OK.
        compose.onAllNodes(hasContentDescription(compose.text(R.string.contacts_menu)) and hasClickAction()).onLast().performClick()
        compose.click(compose.text(R.string.kr_remove))
        compose.click(compose.text(android.R.string.ok))
        compose.waitForText(compose.text(R.string.account_contacts_empty))
        compose.serverHas { contacts().length() == 0 }
    }
}
