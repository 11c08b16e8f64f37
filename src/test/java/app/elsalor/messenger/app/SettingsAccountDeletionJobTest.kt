/*
 * Drives account deletion end to end against the server. The test signs up, then uses a second
 * handle on the same account to create a group that the account owns, with one friend as a member.
 * It walks the settings deletion flow and picks the friend to take over the group. A wrong
 * password goes in first, to check the refusal path, and then the right one. Success means the
 * screen is back on the login tab and the server lists the friend as the group's only member, with
 * the role owner.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAccountDeletionJobTest {
    /**
     * The init block runs while the test instance is built, before the rule launches the activity,
     * so the software keystore is already in place when the app starts.
     */
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun deletionTransfersOwnedGroupThenSignsOut() {
        val username = compose.signUp(password = "correct horse 42")
        // A friend joins a group this account owns, so the deletion must hand the group over.
        val friendName = uniqueUsername("f")
        val friend = registerUser(friendName)
        val group = signInElsewhere(username).call("POST", "/groups", JSONObject().put("name", "Tea club").put("memberIds", JSONArray().put(friend.id))).getString("chatId")

        compose.openSettings(R.string.account_privacy)
        // The delete entry may lie below the visible part of the privacy screen, so the scrollable
        // node is scrolled to it before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(compose.text(R.string.management_delete)))
        compose.onNodeWithText(compose.text(R.string.management_delete)).performClick()
        compose.waitForText("Tea club")
        // Tapping the friend's row chooses who takes over the group before the flow continues.
        compose.onNodeWithText(friend.displayName).performClick()
        compose.onNodeWithText(compose.text(R.string.management_continue)).performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.management_password))).performTextInput("wrong horse 42")
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.management_type_delete))).performTextInput("DELETE")
        compose.onNodeWithText(compose.text(R.string.management_confirm)).performClick()
        // The server refuses a wrong password with its deletion code: the screen says so and the account stays.
        compose.waitForText(compose.text(R.string.management_wrong_credential))
        // Only the password field is replaced here; the DELETE confirmation typed earlier stays in
        // place for the second attempt.
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.management_password))).performTextReplacement("correct horse 42")
        compose.onNodeWithText(compose.text(R.string.management_confirm)).performClick()

        // Allows up to 20 seconds for the login tab, which marks that the session has ended after
        // the deletion.
        compose.waitForText(compose.text(R.string.auth_tab_login), 20_000)
        // The friend now owns the group, and the account is gone from the server.
        val members = friend.call("GET", "/groups/$group/members").getJSONArray("members")
        // Each member becomes an (id, role) pair, so the list must be exactly one pair: the friend
        // as owner, with the deleted account absent.
        assertEquals(listOf(friend.id to "owner"), (0 until members.length()).map { members.getJSONObject(it).let { m -> m.getString("id") to m.getString("role") } })
    }
}
