/*
 * Parses vCard bytes into normalised contact cards, hands them to an AddressBookRepository that
 * syncs through an in-memory remote, and checks the book is sealed on disk and readable by a
 * second repository of the same owner. The remote records every operation and answers each batch
 * with a snapshot of a higher revision, so the local snapshot can be compared with it after the
 * import. A second test checks that the operation codec writes only fields that are set.
 */
package app.elsalor.messenger.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.AddressResult
import app.elsalor.messenger.core.common.model.AddressSnapshot
import app.elsalor.messenger.core.common.model.ContactCard
import app.elsalor.messenger.data.auth.account.AddressBookRemote
import app.elsalor.messenger.data.auth.account.AddressBookRepository
import app.elsalor.messenger.data.auth.account.AddressCodec
import app.elsalor.messenger.data.auth.account.ContactCardImporter
import app.elsalor.messenger.data.auth.account.EncryptedAddressBookStorage
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressBookSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun importedVCardsAreNormalisedSyncedAndKeptEncrypted() = runBlocking {
        // The software keystore must be installed before EncryptedAddressBookStorage seals
        // anything.
        SoftwareAndroidKeyStore.install()
        val vcf = """
            BEGIN:VCARD
            VERSION:3.0
            FN:Ann Smith
            TEL:030 1234567
            EMAIL:Ann@Example.COM
            IMPP:elsalor:@Ann_S
            END:VCARD
            BEGIN:VCARD
            VERSION:3.0
            FN:Nobody
            TEL:12
            END:VCARD
        """.trimIndent().replace("\n", "\r\n")
        // With region DE the national number 030 1234567 becomes +49301234567; the email is
        // lowercased and the IMPP handle loses its scheme prefix and @ and is lowercased.
        val report = ContactCardImporter.parse(vcf.toByteArray(), "DE")
        val ann = ContactCard("Ann Smith", listOf("+49301234567"), listOf("ann@example.com"), listOf("ann_s"))
        assertEquals(listOf(ann), report.cards)
        // The second card, a name with only the number 12, yields no card and counts as one error.
        assertEquals(1, report.errors)

        val remote = FakeAddressBookRemote()
        // The owner string holds a server address and a user id joined by a newline; the same
        // string names the storage and the stored file.
        val owner = "https://api.example\nu1"
        val book = AddressBookRepository(owner, EncryptedAddressBookStorage(context, owner), remote, null) { true }
        book.configure(autoImport = false, consent = true, region = "DE")
        book.importCards(report.cards, report.errors)

        // single() asserts the import sent exactly one operation.
        val sent = remote.received.single()
        assertEquals("import" to "vcf", sent.type to sent.sourceId)
        assertEquals(ann, sent.card)
        // An empty pending list means the remote's result for the operation was taken as done.
        assertEquals(emptyList<Any>(), book.state.value.pending)
        assertEquals(remote.snapshot, book.state.value.snapshot)

        // The book is stored sealed, and a new repository of the same owner reads it back.
        val file = File(context.noBackupFilesDir, "address-book/${AddressBookRepository.digest(owner)}.enc")
        // ISO-8859-1 maps every byte to one character, so any bytes decode and a plaintext name
        // would show up in the string.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("Ann"))
        val reopened = AddressBookRepository(owner, EncryptedAddressBookStorage(context, owner), remote, null) { true }
        reopened.configure(autoImport = false, consent = true, region = "DE")
        assertEquals(remote.snapshot, reopened.state.value.snapshot)
    }

    @Test
    fun operationCodecLeavesOutAbsentFields() {
        val rename = AddressOperation(operationId = "op1", type = "rename", entryId = "e1", baseVersion = 3, name = "Ann")
        val json = AddressCodec.operation(rename)
        // Only the five fields set on the operation appear as keys; fields left null are not
        // written.
        assertEquals(setOf("operationId", "type", "entryId", "baseVersion", "name"), json.keys().asSequence().toSet())
        assertEquals(rename, AddressCodec.operation(json))
        // put returns the same JSONObject, and an empty name reads back as null.
        assertNull(AddressCodec.operation(json.put("name", "")).name)
    }

    /**
     * Records every operation and replaces the snapshot with one built from the latest batch
     * alone, with the revision one higher.
     */
    private class FakeAddressBookRemote : AddressBookRemote {
        val received = mutableListOf<AddressOperation>()
        var snapshot = AddressSnapshot()

        override suspend fun apply(operations: List<AddressOperation>): List<AddressResult> {
            received += operations
            snapshot = AddressSnapshot(
                revision = snapshot.revision + 1,
                entries = operations.map { AddressEntry(it.entryId!!, 1, false, it.card!!) },
            )
            // Every operation is reported as applied, whatever it contains.
            return operations.map { AddressResult(it.operationId, "applied") }
        }

        override suspend fun snapshot() = snapshot
    }
}
