package app.elsalor.messenger.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Renaming, deleting and restoring an address-book entry, and the operations queued while the server is down
 * (the app talks to it through a relay that answers 503 while [ServerRelay.up] is false): one is cancelled, the others are
 * sent once it is back, and the one that conflicts is retried. Narrow screen: the rename dialog holds a text field.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class AddressBookEntriesJobTest {
    private val relay = ServerRelay()

    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreServer() {
        relay.stop()
    }

    private fun text(id: Int) = compose.text(id)

    private fun tap(description: String, inList: Boolean = true) {
        val node = hasContentDescription(description) and hasClickAction() and isEnabled() and
            (if (inList) hasAnyAncestor(hasScrollAction()) else hasAnyAncestor(hasScrollAction()).not())
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().tapAtOnce()
    }

    private fun tapText(label: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(label) and hasClickAction()).tapAtOnce()
    }

    /**
     * While the server is down, the 30-second sync hides the error row above the list and shows it again, moving every
     * row (and a row's open menu). performClick lets frames run between press and release, so a release could land
     * beside the row that was pressed; pressed and released in one step, the tap hits what the screen showed.
     */
    private fun SemanticsNodeInteraction.tapAtOnce() = performTouchInput { down(center); up() }

    private fun shown(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The entry's menu (in the list; the top bar has one too), then its rename. */
    private fun rename(from: String, to: String) {
        tap(text(R.string.contacts_menu))
        tapText(text(R.string.kr_edit))
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(from)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(from)).performTextReplacement(to)
        tapText(compose.activity.getString(android.R.string.ok))
    }

    private fun entry(user: ServerUser) = user.call("GET", "/users/me/address-book/sync").getJSONArray("entries").getJSONObject(0)

    @Test
    fun renameDeleteRestoreAndQueuedOperationsCancelledOrRetried() {
        val alice = registerUser()
        val card = JSONObject().put("name", "Zed Card").put("phones", JSONArray()).put("emails", JSONArray()).put("usernames", JSONArray())
        alice.call("POST", "/users/me/address-book/operations", JSONObject().put("operations", JSONArray()
            .put(JSONObject().put("operationId", "seed").put("type", "import").put("sourceId", "vcf").put("entryId", "e1").put("card", card))))
        compose.logIn(alice)
        compose.onNode(hasContentDescription(text(R.string.nav_people)) and hasClickAction()).performClick()
        compose.waitForText("Zed Card")

        rename("Zed Card", "Zed Renamed")
        compose.waitUntil(15_000) { entry(alice).getString("name") == "Zed Renamed" }
        // The queued rename's row shows the new name at once; the entry's own row only once the snapshot after it is in.
        compose.waitUntil(15_000) { shown("Zed Renamed") && !shown("Zed Card") }

        // Offline: a rename waits to sync; cancelled, it is dropped.
        relay.up = false
        rename("Zed Renamed", "Zed Dropped")
        compose.waitForText(text(R.string.contacts_waiting))
        tap(text(R.string.account_cancel))
        compose.waitUntil(10_000) { !shown("Zed Dropped") }

        // A rename and a delete queued offline on the same version: once the server is back the rename lands and
        // the delete conflicts; retried on the new version, it lands too.
        rename("Zed Renamed", "Zed Offline")
        tap(text(R.string.contacts_menu))
        tapText(text(R.string.kr_remove))
        tapText(compose.activity.getString(android.R.string.ok))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text(R.string.contacts_waiting))).fetchSemanticsNodes().size == 2 }
        compose.waitForText(text(R.string.account_request_error))
        relay.up = true
        tap(text(R.string.contacts_menu), inList = false)
        tapText(text(R.string.contacts_sync_now))
        compose.waitForText(text(R.string.contacts_conflict), 20_000)
        assertEntry(alice, "Zed Offline", deleted = false)
        tap(text(R.string.account_retry))
        compose.waitUntil(15_000) { entry(alice).getBoolean("deleted") }
        compose.waitUntil(15_000) { !shown(text(R.string.contacts_conflict)) && !shown("Zed Offline") }

        tap(text(R.string.contacts_menu), inList = false)
        tapText(text(R.string.contacts_deleted))
        tap(text(R.string.contacts_restore))
        compose.waitUntil(15_000) { !entry(alice).getBoolean("deleted") }
        assertEntry(alice, "Zed Offline", deleted = false)
    }

    private fun assertEntry(user: ServerUser, name: String, deleted: Boolean) {
        val entry = entry(user)
        assertEquals(name to deleted, entry.getString("name") to entry.getBoolean("deleted"))
    }
}
