/*
 * Robolectric UI tests that render settings screens into a freshly built activity and drive them
 * through the Compose test rule. Each screen gets recording lambdas as its callbacks. The test
 * finds nodes by text, tag or content description, clicks or types, waits for idle and then checks
 * exactly what the screen sent. Visible labels are resolved from string resources, so the lookups
 * match whatever text the screen renders.
 */
package app.elsalor.messenger.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.elsalor.messenger.core.common.model.AccountAudience
import app.elsalor.messenger.core.common.model.AccountAudienceField
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.AddressSnapshot
import app.elsalor.messenger.core.common.model.ContactCard
import app.elsalor.messenger.core.common.model.ContactImportReport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds a plain ComponentActivity, runs it through setup() to the resumed state and sets the
     * content on it. Each test calls this once before querying the rule.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }

    /**
     * Resolves a string resource with the application context, giving the same text the screen
     * displays.
     */
    private fun text(id: Int) = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @Test
    fun privacyTogglesAndAudienceAreSentAsPolicyChanges() {
        val changes = mutableListOf<AccountPolicyChange>()
        show {
            AccountPrivacyScreen(
                state = AccountSettingsUiState(policy = AccountPolicy(), blocked = emptyList()),
                onBack = {}, onRefresh = {}, onChange = { changes += it }, onUnblock = {}, onOpenAccountDeletion = {},
            )
        }
        // The first switch is "show when I'm online", on by default.
        compose.onAllNodes(isToggleable())[0].performClick()
        // The writers row lies below the fold; the click goes through the semantics action.
        compose.onAllNodesWithText(text(R.string.account_nobody))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // Exactly these two changes are expected, in click order. Any extra change sent while
        // rendering would make the lists differ.
        assertEquals(
            listOf(
                AccountPolicyChange.Toggle(AccountToggle.ShowOnline, false),
                AccountPolicyChange.Audience(AccountAudienceField.Writers, AccountAudience.Nobody),
            ),
            changes,
        )
    }

    @Test
    fun securitySetsALoginPasswordAfterLocalChecks() {
        val sent = mutableListOf<String>()
        show {
            // Only onSetAccountPassword records anything; the other actions answer Failure and are
            // not expected to run.
            SecurityScreen(
                model = SecurityUiModel(null, "google", false, false, "account_password", false, false),
                onBack = {},
                onSetAccountPassword = { sent += it; SecurityActionResult.Success },
                onChangePassword = { _, _ -> SecurityActionResult.Failure("unused") },
                onSaveCloudBackupPassword = { _, _ -> SecurityActionResult.Failure("unused") },
                onRestoreE2eeBackup = { SecurityActionResult.Failure("unused") },
                snackbarHostState = SnackbarHostState(),
            )
        }
        compose.onNodeWithText(text(R.string.security_set_password_label)).performClick()
        compose.onNodeWithTag("security-password").performTextInput("secret1")
        compose.onNodeWithTag("security-confirm").performTextInput("secret2")
        // The mismatch message appears while the two fields differ, and submitting in that state
        // must send nothing.
        compose.onNodeWithText(text(R.string.security_passwords_mismatch)).assertExists()
        compose.onNodeWithTag("security-submit").performClick()
        compose.waitForIdle()
        assertEquals(emptyList<String>(), sent)

        // The field is cleared first because performTextInput adds to the text already there.
        compose.onNodeWithTag("security-confirm").performTextClearance()
        compose.onNodeWithTag("security-confirm").performTextInput("secret1")
        compose.onNodeWithTag("security-submit").performClick()
        compose.waitForIdle()
        // Once both fields match, the entered password is sent exactly once.
        assertEquals(listOf("secret1"), sent)
    }

    @Test
    fun addressBookDeletesAnEntryAtItsVersion() {
        val operations = mutableListOf<AddressOperation>()
        // Version 7 is the base version the delete operation must carry.
        val entry = AddressEntry("e1", 7, false, ContactCard("Ann Lee", phones = listOf("+100")))
        show {
            AddressBookPeopleScreen(
                state = AddressBookState(snapshot = AddressSnapshot(1, listOf(entry)), loaded = true, consent = true, region = "DE"),
                discovery = false, onDiscovery = {}, onSync = {}, configure = { _, _, _ -> },
                parseFile = { _, _ -> ContactImportReport(emptyList()) }, importCards = {},
                onOperation = { operations += it }, onCancel = {}, onRetry = {}, search = { emptyList() },
                addPerson = {}, openChat = {},
            )
        }
        compose.onNodeWithText("Ann Lee").assertExists()
        // The top bar has the first "more" button, the entry row the second.
        compose.onAllNodesWithContentDescription(text(R.string.contacts_menu))[1].performClick()
        // Remove asks for confirmation, and the operation is checked only after OK is pressed.
        compose.onNodeWithText(text(R.string.kr_remove)).performClick()
        compose.onNodeWithText(text(android.R.string.ok)).performClick()
        compose.waitForIdle()
        assertEquals(1, operations.size)
        // The single operation must be a delete of entry e1 at base version 7.
        assertEquals(listOf("delete", "e1", 7L), operations.single().let { listOf(it.type, it.entryId, it.baseVersion) })
    }
}
