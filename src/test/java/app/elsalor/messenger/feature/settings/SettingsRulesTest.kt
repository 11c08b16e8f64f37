/*
 * Robolectric tests for the settings feature's rule functions and state helpers: crop geometry,
 * the stored app language, quiet-hours input checks, address book filtering and import repeats,
 * account deletion and profile saving. The stateful helpers take Compose MutableState holders
 * instead of a screen. Each test creates plain states, calls the helper once and reads the states
 * back. Suspend helpers run under runBlocking, and the language test restores the default locale
 * it changed before returning.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.os.LocaleList
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.ContactCard
import app.elsalor.messenger.core.common.model.ContactCandidate
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.core.common.model.DeletionCredential
import app.elsalor.messenger.core.common.model.QuietHours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * Application context from Robolectric; the language test stores its choice through it and
     * wraps it.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cropSelectionKeepsTheFrameInsideThePicture() {
        // 4000x3000 at aspect 1 and zoom 2: a 1500 square around the centre.
        val bounds = CropSelection(zoom = 2f).bounds(4000, 3000, 1f)
        // The expected width equals the 3000 height divided by the zoom of 2, and the expected
        // centre x is half of the 4000 width.
        assertEquals(1500f, bounds.width(), 0.01f)
        assertEquals(2000f, bounds.centerX(), 0.01f)
        // A focus past the edge is clamped so the frame still fits.
        val edge = CropSelection(zoom = 2f, focusX = 1f, focusY = 0f).constrained(4000, 3000, 1f)
        // Half the 1500 frame is 750, so focus x can reach at most 3250 / 4000 = 0.8125 and focus
        // y no less than 750 / 3000 = 0.25.
        assertEquals((4000f - 750f) / 4000f, edge.focusX, 0.001f)
        assertEquals(750f / 3000f, edge.focusY, 0.001f)
        // Zooming in 2x about the centre keeps the centre; zoom stays within 1..5.
        val zoomed = CropSelection().transformed(4000, 3000, 1f, 900f, 900f, scale = 2f)
        assertEquals(2f, zoomed.zoom, 0.001f)
        assertEquals(0.5f, zoomed.focusX, 0.001f)
        assertEquals(5f, zoomed.transformed(4000, 3000, 1f, 900f, 900f, scale = 10f).zoom, 0.001f)
    }

    @Test
    fun languageWrapAppliesTheStoredLanguage() {
        val before = Locale.getDefault()
        // setLanguage stores the choice, language() reads it back, and wrap() returns a context
        // whose first configured locale uses it.
        LanguagePreferences.setLanguage(context, AppLanguage.Russian)
        assertEquals(AppLanguage.Russian, LanguagePreferences.language(context))
        assertEquals("ru", LanguagePreferences.wrap(context).resources.configuration.locales[0].language)
        LanguagePreferences.setLanguage(context, AppLanguage.English)
        assertEquals("en", LanguagePreferences.wrap(context).resources.configuration.locales[0].language)
        // An unknown code falls back to System instead of failing.
        assertEquals(AppLanguage.System, AppLanguage.fromCode("xx"))
        // wrap() sets the JVM default; later tests get the one they started with.
        Locale.setDefault(before)
        LocaleList.setDefault(LocaleList(before))
    }

    @Test
    fun quietHoursChangeIsBuiltOnlyFromValidInput() {
        // Both times are trimmed before checking; a valid pair with a known zone gives a Quiet
        // change carrying the trimmed values.
        assertEquals(
            AccountPolicyChange.Quiet(QuietHours(true, "23:15", "07:00", "Europe/Berlin")),
            quietHoursChange(true, " 23:15", "07:00 ", "Europe/Berlin"),
        )
        // An hour without a leading zero, hour 24 and an unknown zone are each expected to give
        // null.
        assertNull(quietHoursChange(true, "7:00", "08:00", "UTC"))
        assertNull(quietHoursChange(true, "22:00", "24:00", "UTC"))
        assertNull(quietHoursChange(true, "22:00", "08:00", "Mars/Base"))
        // A lowercase query with a space still finds the zone id written with an underscore, and a
        // query that matches nothing gives an empty list.
        assertTrue("America/New_York" in matchingTimeZones("new york"))
        assertTrue(matchingTimeZones("zzzz").isEmpty())
    }

    @Test
    fun addressListFiltersAndImportCountsRepeats() {
        val ann = AccountPerson("u1", "ann", "Ann", null)
        // Entry 4 has its third argument true and is never listed. Entry 1 is linked to a user,
        // entry 2 has only a candidate match, and entry 3 has neither.
        val entries = listOf(
            AddressEntry("1", 1, false, ContactCard("Ann Lee", phones = listOf("+100")), linkedUserId = "u1", person = ann),
            AddressEntry("2", 1, false, ContactCard("Bob", emails = listOf("bob@x.example")), candidates = listOf(ContactCandidate(ann, "email"))),
            AddressEntry("3", 1, false, ContactCard("Cid")),
            AddressEntry("4", 1, true, ContactCard("Dan")),
        )
        // A blank query keeps every listed entry. Queries match names regardless of case and also
        // match emails. The third argument picks a subset: 1 the linked entry, 2 the one with
        // candidates, 3 the one with neither.
        assertEquals(listOf("1", "2", "3"), visibleAddressEntries(entries, " ", 0).map { it.id })
        assertEquals(listOf("1"), visibleAddressEntries(entries, "ANN", 0).map { it.id })
        assertEquals(listOf("2"), visibleAddressEntries(entries, "x.example", 0).map { it.id })
        assertEquals(listOf("1"), visibleAddressEntries(entries, "", 1).map { it.id })
        assertEquals(listOf("2"), visibleAddressEntries(entries, "", 2).map { it.id })
        assertEquals(listOf("3"), visibleAddressEntries(entries, "", 3).map { it.id })
        // Of the two imported cards, only the one whose phone equals entry 1's counts as a repeat.
        val report = ContactImportReport(listOf(ContactCard("A", phones = listOf("+100")), ContactCard("B", emails = listOf("new@x.example"))))
        assertEquals(1, repeatedCards(report, entries))
    }

    @Test
    fun accountDeletionNeedsACredentialAndReloadsWhenATransferIsRequired() = runBlocking {
        // When the first flag is true, a password is required and a blank one gives null. When it
        // is false, a token is required, and a password alone gives null.
        assertNull(deletionCredential(true, " ", "token"))
        assertEquals(DeletionCredential.Password("pw"), deletionCredential(true, "pw", null))
        assertEquals(DeletionCredential.Google("token"), deletionCredential(false, "", "token"))
        assertNull(deletionCredential(false, "pw", null))

        // The state that the reload lambda returns after the server demands a transfer.
        val reloaded = AccountDeletion(hasPassword = true, groups = emptyList())
        val transfers = mutableStateOf(mapOf("g" to "m"))
        val password = mutableStateOf("pw")
        val error = mutableStateOf<AccountDeletionResult?>(null)
        val preparation = mutableStateOf<AccountDeletion?>(null)
        val authPage = mutableStateOf(true)
        val confirmation = mutableStateOf("DELETE")
        val busy = mutableStateOf(true)
        var sent: Map<String, String>? = null
        // The request lambda records the transfer map it receives and answers TransferRequired.
        // The helper is then expected to store that as the error and replace preparation with the
        // reloaded state. It should also leave the auth page, clear the transfers and the
        // password, and end not busy.
        accountDeletionRequest(
            { _, map -> sent = map; AccountDeletionResult.TransferRequired },
            DeletionCredential.Password("pw"), { reloaded }, transfers, password, mutableStateOf(null),
            error, preparation, authPage, confirmation, busy,
        )
        assertEquals(mapOf("g" to "m"), sent)
        assertEquals(AccountDeletionResult.TransferRequired, error.value)
        assertEquals(reloaded, preparation.value)
        assertFalse(authPage.value)
        assertEquals(emptyMap<String, String>(), transfers.value)
        assertEquals("", password.value)
        assertFalse(busy.value)
    }

    @Test
    fun profileSaveRefusesABlankNameAndSendsTrimmedFields() = runBlocking {
        val calls = mutableListOf<List<String>>()
        val name = mutableStateOf("  ")
        val failed = mutableStateOf(false)
        val message = mutableStateOf("")
        val saving = mutableStateOf(false)
        val editing = mutableStateOf(true)
        // Unconfined runs a launched coroutine at once on the calling thread, and the save lambda
        // never suspends, so the results can be checked as soon as saveProfile returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Records each call's four arguments in order, so a test can check both whether the lambda
        // was called and what it received.
        val save: suspend (String, String, String, String) -> SecurityActionResult = { a, b, c, d -> calls += listOf(a, b, c, d); SecurityActionResult.Success }
        // A name of only spaces stops the save before the lambda is called; the first message
        // argument is shown and failed is set.
        saveProfile(save, "empty", scope, name, failed, message, "saved", "failed", saving, mutableStateOf(" bio "), mutableStateOf("a@b.example"), mutableStateOf(""), editing)
        assertTrue(calls.isEmpty())
        assertEquals("empty", message.value)
        assertTrue(failed.value)

        name.value = " Ann "
        // Name and bio are expected trimmed, while the email and empty fourth field pass
        // unchanged. Success shows the "saved" message, leaves edit mode and clears saving.
        saveProfile(save, "empty", scope, name, failed, message, "saved", "failed", saving, mutableStateOf(" bio "), mutableStateOf("a@b.example"), mutableStateOf(""), editing)
        assertEquals(listOf(listOf("Ann", "bio", "a@b.example", "")), calls)
        assertEquals("saved", message.value)
        assertFalse(editing.value)
        assertFalse(saving.value)
    }
}
