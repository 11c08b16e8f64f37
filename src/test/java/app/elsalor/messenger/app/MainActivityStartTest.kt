/*
 * Checks that a first start of MainActivity, with no stored session, shows the sign-in tab. The
 * init block installs the keystore stub before the rule launches the activity.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshStartShowsTheSignInScreen() {
        // No stored session: the restore ends signed out and the root shows the sign-in form.
        val signIn = compose.activity.getString(R.string.auth_tab_login)
        // Polls the tree for up to 10 seconds and throws if the sign-in tab never appears.
        compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodesWithText(signIn).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(compose.onAllNodesWithText(signIn).fetchSemanticsNodes().isNotEmpty())
    }
}
