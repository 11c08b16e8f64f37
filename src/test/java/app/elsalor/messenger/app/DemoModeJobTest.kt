/*
 * Runs the app in the dev environment against a server address where nothing answers, and takes
 * the continue-without-login path into the demo chats. The system properties are set in init,
 * before the compose rule launches MainActivity, and are restored in @After so later tests see the
 * usual server. Sending a message in a demo chat must still put it into the thread.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.app.config.ENVIRONMENT_PROPERTY
import app.elsalor.messenger.app.config.SERVER_URL_PROPERTY
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dev environment offers the demo session, whose chats work with no server. */
@RunWith(RobolectricTestRunner::class)
class DemoModeJobTest {
    /**
     * Kotlin runs this initializer before the init block below, so it captures the value before
     * the override.
     */
    private val server = System.getProperty(SERVER_URL_PROPERTY)

    init {
        SoftwareAndroidKeyStore.install()
        System.setProperty(ENVIRONMENT_PROPERTY, "dev")
        // Nothing listens on port 9 here: no server at all.
        System.setProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:9")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreEnvironment() {
        System.clearProperty(ENVIRONMENT_PROPERTY)
        // With no earlier value, this falls back to the local address on port 8787 rather than
        // leaving the dead port set.
        System.setProperty(SERVER_URL_PROPERTY, server ?: "http://127.0.0.1:8787")
    }

    @Test
    fun continueWithoutLoginOpensTheDemoChats() {
        // The longer wait covers app start with an unreachable server.
        compose.waitForText(compose.text(R.string.auth_continue_without_login), 20_000)
        compose.onNodeWithText(compose.text(R.string.auth_continue_without_login)).performClick()
        compose.waitForText("Alice Quinn")
        compose.onAllNodesWithText("Alice Quinn").onFirst().performClick()
        compose.waitForText("Did the deep link into the chat work correctly?")

        compose.onNode(hasSetTextAction()).performTextInput("demo hello")
        compose.onNodeWithContentDescription(compose.text(app.elsalor.messenger.core.designsystem.R.string.ds_composer_send)).performClick()
        // The sent message stands in the thread, out of the composer.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("demo hello", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }
}
