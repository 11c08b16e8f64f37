package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
        val friend = settingsServerCall("POST", "/auth/register", JSONObject().put("username", friendName).put("displayName", "Friend $friendName").put("password", "correct horse 42")).let { it as JSONObject }.getString("token")
        val friendId = (settingsServerCall("GET", "/mobile/bootstrap", token = friend) as JSONObject).getJSONObject("user").getString("id")
        val group = settingsServerCall("POST", "/groups", JSONObject().put("name", "Tea club").put("memberIds", JSONArray().put(friendId)), signInElsewhere(username)).let { it as JSONObject }.getString("chatId")

        compose.openSettings(R.string.account_privacy)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(compose.text(R.string.management_delete)))
        compose.onNodeWithText(compose.text(R.string.management_delete)).performClick()
        compose.waitForText("Tea club")
        compose.onNodeWithText("Friend $friendName").performClick()
        compose.onNodeWithText(compose.text(R.string.management_continue)).performClick()
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.management_password))).performTextInput("correct horse 42")
        compose.onNode(hasSetTextAction() and hasText(compose.text(R.string.management_type_delete))).performTextInput("DELETE")
        compose.onNodeWithText(compose.text(R.string.management_confirm)).performClick()

        compose.waitForText(compose.text(R.string.auth_tab_login), 20_000)
        // The friend now owns the group, and the account is gone from the server.
        val members = (settingsServerCall("GET", "/groups/$group/members", token = friend) as JSONObject).getJSONArray("members")
        assertEquals(listOf(friendId to "owner"), (0 until members.length()).map { members.getJSONObject(it).let { m -> m.getString("id") to m.getString("role") } })
    }
}
