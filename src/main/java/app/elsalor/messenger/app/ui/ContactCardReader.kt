/*
 * Reads a contact file from a content URI on the IO dispatcher, buffers it fully in memory, then
 * parses it with the given region into an import report.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import android.net.Uri
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.data.auth.account.ContactCardImporter
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactCardReader(
    private val context: Context
) {
    suspend operator fun invoke(uri: Uri, region: String): ContactImportReport = withContext(Dispatchers.IO) {
        val payload = context.contentResolver.openInputStream(uri)?.use { stream ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(16 * 1024)
            while (true) {
                val read = stream.read(chunk)
                if (read < 0) break
                // Contact files are capped at 2 MiB
                require(output.size() + read <= 2 * 1024 * 1024)
                output.write(chunk, 0, read)
            }
            output.toByteArray()
        } ?: error("Cannot open contacts")
        ContactCardImporter.parse(payload, region)
    }
}
