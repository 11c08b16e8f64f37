/*
 * Tests importing contacts into the address book, first from the device's contacts provider and
 * then from a vCard file. The tests also cover the People tab's sync-now and invite actions and
 * the periodic ContactsSyncJob. DeviceContactsProvider stands in for ContactsContract and serves
 * rows that the tests add to a companion list. That list is static and shared by all tests, so
 * importPhoneContacts clears it before seeding, and later rows added to it show up in the next
 * sync. Each result is checked in two ways: on screen, and through the server's address-book sync
 * endpoint, which returns the entry names and linked user ids.
 */
package app.elsalor.messenger.app

import android.Manifest
import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Im
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device's contacts provider, holding the rows a test puts in (lookup key, name, mime type, value). */
class DeviceContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[columns.indexOf(it)] }) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * The fixed order of every row: lookup key, display name, MIME type, value.
         */
        val columns = listOf(ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1)
        val rows = mutableListOf<List<String>>()
        /**
         * Adds an IM data row whose value is "elsalor:@" followed by the username, which is the
         * link the import matches to an account.
         */
        fun messengerUser(key: String, name: String, username: String) { rows += listOf(key, name, Im.CONTENT_ITEM_TYPE, "elsalor:@$username") }
    }
}

@RunWith(RobolectricTestRunner::class)
class AddressBookJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.text(id)

    /**
     * onFirst, because more than one node may carry the menu description; the first one is the one
     * the tests need.
     */
    private fun menu() = compose.onAllNodes(hasContentDescription(text(R.string.contacts_menu)) and hasClickAction()).onFirst().performClick()

    /**
     * Reads the whole address book from the server as a list of entry objects, so the checks do
     * not depend on what the UI renders.
     */
    private fun entries(user: ServerUser) = user.call("GET", "/users/me/address-book/sync").getJSONArray("entries").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** Signs in, grants READ_CONTACTS and imports the device's contacts from the People tab. */
    private fun importPhoneContacts(): ServerUser {
        val bob = registerUser()
        // The rows outlive each test, so they are cleared before Bob is added.
        DeviceContactsProvider.rows.clear()
        DeviceContactsProvider.messengerUser("k-bob", "Bob Phone", bob.username)
        // Registers the provider under the contacts authority, so the app's queries on
        // ContactsContract reach it.
        Robolectric.setupContentProvider(DeviceContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Alice is registered after Bob's row is seeded; only Alice logs in and imports.
        val alice = registerUser()
        compose.logIn(alice)
        compose.onNode(hasContentDescription(text(R.string.nav_people)) and hasClickAction()).performClick()
        menu()
        compose.onNodeWithText(text(R.string.contacts_phone)).performClick()
        compose.onNodeWithText(text(R.string.contacts_country)).performClick()
        // Picks Germany by its display name in the default locale, scrolling first because the
        // country list is longer than the screen.
        compose.onNodeWithText(Locale("", "DE").displayCountry).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.contacts_continue)).performClick()
        // The import counts only once the server links Bob's phone entry to Bob's account id, not
        // just once the name appears.
        compose.waitUntil(20_000) { entries(alice).any { it.getString("name") == "Bob Phone" && it.optString("linkedUserId") == bob.id } }
        // Backs out of the import flow to the people list, where the linked row is labelled with
        // the username and the in-app marker.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("@${bob.username} · ${text(R.string.contacts_in_elsalor)}")
        return alice
    }

    @Test
    fun phoneAndVcardImportThenAMatchIsReviewed() {
        val carol = registerUser()
        val dave = registerUser()
        val alice = importPhoneContacts()

        // A vCard whose card names two accounts: a match to review.
        val vcard = Uri.parse("content://files.test/team.vcf")
        // Serves the vCard bytes for this content URI. The card lists two IMPP accounts, so the
        // import cannot pick one on its own.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(vcard) {
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Team\r\nIMPP:elsalor:${carol.username}\r\nIMPP:elsalor:${dave.username}\r\nEND:VCARD\r\n".byteInputStream() }
        menu()
        compose.onNodeWithText(text(R.string.contacts_file)).performClick()
        compose.onNodeWithText(text(R.string.contacts_choose_file)).performClick()
        // The picker is launched asynchronously, so the test waits until a started-for-result
        // intent exists before taking it.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Hands the file URI back as the picker's result on the UI thread, as the activity-result
        // callback expects.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(vcard)) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text(R.string.contacts_import)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.contacts_import)).performClick()
        compose.waitForText(text(R.string.contacts_has_match))

        compose.onNodeWithText("Team").performClick()
        compose.waitForText(text(R.string.contacts_possible))
        compose.onNodeWithText(text(R.string.contacts_confirm)).performClick()
        // Either account is accepted, since the test confirms whichever match the screen offers.
        compose.waitUntil(15_000) { entries(alice).any { it.getString("name") == "Team" && it.optString("linkedUserId") in setOf(carol.id, dave.id) } }
    }

    @Test
    fun syncNowInviteAndTheBackgroundSyncJob() {
        val alice = importPhoneContacts()
        val carol = registerUser()
        // Added after the first import, so only the sync-now action can bring Carol in.
        DeviceContactsProvider.messengerUser("k-carol", "Carol Phone", carol.username)
        menu()
        compose.onNodeWithText(text(R.string.contacts_sync_now)).performClick()
        compose.waitForText("@${carol.username} · ${text(R.string.contacts_in_elsalor)}")

        menu()
        // onLast, because the invite label appears more than once; the last node is the one that
        // opens sharing.
        compose.onAllNodesWithText(text(R.string.contacts_invite)).onLast().performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity.application).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real share intent in EXTRA_INTENT, and the invite text is checked
        // there.
        val share = shadowOf(compose.activity.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(text(R.string.contacts_invite_text), share.getStringExtra(Intent.EXTRA_TEXT))

        // Automatic import keeps the hourly job scheduled; run as the system would, it imports a new device contact.
        val scheduler = compose.activity.applicationContext.getSystemService(JobScheduler::class.java)
        // Waits for a periodic job backed by ContactsSyncJob, which automatic import keeps
        // scheduled.
        compose.waitUntil(10_000) { scheduler.allPendingJobs.any { it.service.className == ContactsSyncJob::class.java.name && it.isPeriodic } }
        val dan = registerUser()
        DeviceContactsProvider.messengerUser("k-dan", "Dan Phone", dan.username)
        // Runs the job service directly instead of waiting for the scheduler to fire it.
        val job = Robolectric.buildService(ContactsSyncJob::class.java).create().get()
        // JobParameters has no public constructor; the job only hands it back to jobFinished.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
        // A true return from onStartJob means the work goes on in the background, so the test then
        // polls the server and finally the finished flag.
        assertEquals(true, job.onStartJob(params))
        compose.waitUntil(20_000) { entries(alice).any { it.getString("name") == "Dan Phone" && it.optString("linkedUserId") == dan.id } }
        compose.waitUntil(10_000) { shadowOf(job).getIsJobFinished() }
    }
}
