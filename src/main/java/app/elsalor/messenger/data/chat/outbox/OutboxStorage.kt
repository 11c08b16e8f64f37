/*
 * Declares persistence for outbox operations: the whole list is read and written at once, and
 * attached files are handled separately.
 */
package app.elsalor.messenger.data.chat.outbox

import android.net.Uri
import java.io.InputStream

interface OutboxStorage {
    fun read(): List<OutboxOperation>
    fun write(operations: List<OutboxOperation>)
    suspend fun importFile(id: String, uri: Uri): OutboxFileInfo?
    fun openFile(operation: OutboxOperation): InputStream?
    fun removeFile(id: String)
}
