package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.UUID

/** Test support: drives MainActivity (against the replacement server that `elsalor.server` names) like a user. */
internal fun uniqueUsername(prefix: String = "u") = prefix + UUID.randomUUID().toString().replace("-", "").take(10)

internal fun AndroidComposeTestRule<*, MainActivity>.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

internal fun AndroidComposeTestRule<*, MainActivity>.waitForText(text: String, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

internal fun AndroidComposeTestRule<*, MainActivity>.typeInto(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
}

/**
 * Signs a new account up on the sign-in screen and waits for the chat list: the key pair made at sign-up stays
 * on this device and its backup is sealed with the login password, so no cloud-password step follows.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.signUp(
    username: String = uniqueUsername(),
    password: String = "correct horse 42",
): String {
    waitForText(text(R.string.auth_tab_sign_up))
    onNodeWithText(text(R.string.auth_tab_sign_up)).performClick()
    typeInto(text(R.string.auth_field_username), username)
    typeInto(text(R.string.auth_field_display_name), username.replaceFirstChar { it.uppercase() })
    typeInto(text(R.string.auth_field_email), "$username@example.com")
    typeInto(text(R.string.auth_field_password), password)
    onNodeWithText(text(R.string.auth_action_create_account)).performClick()
    waitForText(text(R.string.nav_chats))
    return username
}

internal fun AndroidComposeTestRule<*, MainActivity>.setCloudPassword(cloudPassword: String) {
    waitForText(text(R.string.cloud_password_save))
    typeInto(text(R.string.cloud_password_new_label), cloudPassword)
    typeInto(text(R.string.cloud_password_confirm_label), cloudPassword)
    onNodeWithText(text(R.string.cloud_password_save)).performClick()
    waitForText(text(R.string.nav_chats))
}
