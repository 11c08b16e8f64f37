package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.remote.HttpAuthRemoteDataSource
import kotlinx.coroutines.runBlocking

/**
 * Registers an account from "another device" through the app's data layer: its key pair is made and backed up
 * with the login password as sign-up does, but not kept on this device. Returns the token.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.registerElsewhere(username: String, password: String): String =
    runBlocking {
        val keys = E2eeKeyManager(activity).createKeyPairJwks()!!
        val backup = E2eeKeyBackupCrypto().encryptPrivateKeyJwk(keys.privateKeyJwk, password)
        HttpAuthRemoteDataSource(baseUrl = serverApi, tokenProvider = { null })
            .register(username, username, password, null, keys.publicKeyJwk, backup.encryptedPrivateKey, backup.keySalt)
            .token
    }

internal fun AndroidComposeTestRule<*, MainActivity>.replaceIn(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

/** Logs in on the sign-in form (its default tab) and taps the form's own button. */
internal fun AndroidComposeTestRule<*, MainActivity>.logIn(username: String, password: String) {
    waitForText(text(R.string.auth_title_login))
    replaceIn(text(R.string.auth_field_username), username)
    replaceIn(text(R.string.auth_field_password), password)
    onAllNodes(hasText(text(R.string.auth_action_login)) and hasClickAction()).onLast().performClick()
}
