/*
 * Supplies the phone's address book to contact sync in two parts. The first is a per-install
 * source id kept in no-backup storage. The second is a batch of cards built from the contacts
 * provider's phone, email and IM data rows, grouped by lookup key. Contacts that
 * ContactCardImporter rejects are counted as failures and do not stop the batch.
 */
package app.elsalor.messenger.data.auth.account

import android.content.Context
import android.provider.ContactsContract
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlin.text.Charsets

class AndroidPhoneContactsSource(
    private val context: Context,
) : PhoneContactsSource {
    /**
     * Locking on the class object stops two first reads, even from separate instances, from each
     * generating and writing a different UUID. The result looks like "phone:" followed by a UUID.
     */
    override val sourceId: String get() = synchronized(AndroidPhoneContactsSource::class.java) {
        val file = AtomicFile(File(context.noBackupFilesDir, "contacts-installation-id"))
        val value = if (file.baseFile.exists()) {
            file.readFully().toString(Charsets.UTF_8)
        } else {
            val generated = UUID.randomUUID().toString()
            // If the write fails, failWrite drops the partial file and the exception is rethrown,
            // so no id that was never saved gets returned.
            val stream = file.startWrite()
            try {
                stream.write(generated.toByteArray())
                file.finishWrite(stream)
            } catch (exception: Exception) {
                file.failWrite(stream)
                throw exception
            }
            generated
        }
        "phone:$value"
    }

    override fun read(region: String): PhoneContactBatch {
        data class Raw(
            val key: String,
            val name: String,
            val phones: MutableList<String> = mutableListOf(),
            val emails: MutableList<String> = mutableListOf(),
            val users: MutableList<String> = mutableListOf(),
        )
        // LinkedHashMap keeps lookup keys in cursor order, so the batch follows that order.
        val rows = LinkedHashMap<String, Raw>()
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} IN (?,?,?)",
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
            ),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val key = cursor.getString(0) ?: continue
                // The display name comes from the first row seen for each lookup key.
                val raw = rows.getOrPut(key) { Raw(key, cursor.getString(1).orEmpty()) }
                // The cap is checked after insertion, so the 5,001st distinct key throws
                // IllegalArgumentException and aborts the whole read.
                require(rows.size <= 5_000)
                // Empty values are skipped only after the contact has been registered, so a
                // contact with no usable data still reaches the importer.
                val value = cursor.getString(3)?.trim()?.takeIf(String::isNotEmpty) ?: continue
                when (cursor.getString(2)) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> raw.phones += value
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> raw.emails += value
                    // IM entries of the form "elsalor:@name" carry a messenger username
                    else -> if (Regex("elsalor:@?[a-zA-Z0-9_]+").matches(value)) raw.users += value.removePrefix("elsalor:")
                }
            }
        } ?: throw IllegalStateException("Contacts unavailable")
        // Each contact whose card the importer throws on is counted here and left out of the valid
        // list.
        var failed = 0
        val valid = rows.values.mapNotNull { raw ->
            runCatching {
                raw.key to ContactCardImporter.card(raw.name, raw.phones, raw.emails, raw.users, region)
            }.onFailure { failed += 1 }.getOrNull()
        }
        return PhoneContactBatch(valid, failed)
    }
}
