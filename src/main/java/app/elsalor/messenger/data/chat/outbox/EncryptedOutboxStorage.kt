/*
 * Keeps one account's pending outbox queue and its media attachments as encrypted files in the
 * app's no-backup directory, in a folder named by the SHA-256 hex of server and owner. The queue
 * is encoded by OutboxCodec, sealed by OutboxCipher and swapped in through atomicWrite. Imported
 * attachments are streamed through the same cipher into "<id>.enc" files. read() deletes any file
 * that no queued Media operation refers to, so an imported file must be listed in a written queue
 * before the next read. A deletion marker file stops key creation and further writes.
 */
package app.elsalor.messenger.data.chat.outbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.elsalor.messenger.data.chat.remote.AttachmentTooLargeException
import app.elsalor.messenger.data.chat.remote.LimitedAttachmentInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class EncryptedOutboxStorage(
    context: Context,
    server: String,
    owner: String,
    keyProvider: (() -> SecretKey)? = null,
) : OutboxStorage {

    private val appContext = context.applicationContext
    /**
     * The identity names the folder and the key, and it is passed to the codec and to the cipher
     * as its owner string, so changing it makes existing files unreadable.
     */
    private val identity = "$server\n$owner"
    /**
     * Each digest byte becomes two lowercase hex characters (0x0a gives "0a"), so the name is 64
     * characters long.
     */
    private val digest =
        MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }

    // Present once the account has been deleted; blocks further outbox access.
    private val deleted = File(appContext.noBackupFilesDir, "deleted-accounts/$digest")

    /**
     * mkdirs runs at construction and its result is ignored; a later write fails if the folder is
     * still missing.
     */
    private val directory = File(
        appContext.noBackupFilesDir,
        "outbox/$digest",
    ).apply { mkdirs() }

    private val manifest = File(directory, "queue.enc")
    /**
     * The cipher calls the key function each time it seals or opens a stream, so key() runs per
     * operation, not once.
     */
    private val cipher = OutboxCipher(keyProvider ?: ::key, identity)

    /**
     * The lock is shared by every instance, so the lookup and generation of a key cannot
     * interleave within the process. The deleted check comes first, so a deleted account never
     * gets a fresh key.
     */
    private fun key(): SecretKey = synchronized(KEY_LOCK) {
        check(!deleted.exists()) { "Account deleted" }
        val alias = "elsalor.outbox.$digest"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // A 256-bit AES-GCM key without padding; OutboxCipher initialises encryption with no IV
        // and reads the IV back from the cipher.
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    override fun read(): List<OutboxOperation> {
        if (deleted.exists()) return emptyList()
        // Removes ".tmp" leftovers from an interrupted atomicWrite before anything else.
        directory.listFiles()?.forEach { file ->
            if (file.name.endsWith(".tmp")) file.deleteRecursively()
        }
        if (!manifest.exists()) return emptyList()
        // A failed decryption or decode throws here, and nothing is cleaned up after that.
        val operations = OutboxCodec.decode(cipher.decrypt(manifest.readBytes()), identity)
        // Drop stored files no queued media operation still refers to.
        val referenced =
            operations
                .filter { operation -> operation.kind == OutboxKind.Media }
                .map { operation -> "${operation.id}.enc" }
                .toSet()
        // Only queue.enc and files named "<id>.enc" for Media operations survive; a file imported
        // for an id not yet in the stored queue is deleted here.
        directory.listFiles()?.forEach { file ->
            if (file.name != manifest.name && file.name !in referenced) file.deleteRecursively()
        }
        return operations
    }

    override fun write(operations: List<OutboxOperation>) {
        // The whole queue is re-encoded and rewritten on every call; an empty list still produces
        // a manifest.
        val bytes = OutboxCodec.encode(operations, identity)
        val encrypted = cipher.encrypt(bytes)
        atomicWrite(manifest) { stream -> stream.write(encrypted) }
    }

    override suspend fun importFile(id: String, uri: Uri): OutboxFileInfo {
        // The id check keeps path separators out of the file name built from it.
        require(UUID_PATTERN.matches(id))
        var name: String? = null

        // The metadata lookup is best effort: a null cursor or a missing column leaves the name
        // null and skips the size check.
        appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // 250 MiB
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > 262_144_000L) {
                    throw AttachmentTooLargeException()
                }
            }
        }

        val source =
            appContext.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Cannot open attachment")
        val limited = LimitedAttachmentInputStream(source)
        limited.use { attachment ->
            atomicWrite(File(directory, "$id.enc")) { stream ->
                cipher.seal(attachment, stream)
            }
        }
        // Falls back from the display name to the last URI segment to "attachment";
        // "docs/report.pdf" becomes "report.pdf", capped at 200 characters.
        return OutboxFileInfo(
            (name ?: uri.lastPathSegment ?: "attachment").substringAfterLast('/').take(200),
            limited.count,
        )
    }

    override fun openFile(operation: OutboxOperation): InputStream {
        require(UUID_PATTERN.matches(operation.id))
        val source = File(directory, "${operation.id}.enc").inputStream()
        return try {
            // stream() reads the envelope header at once and can throw, so the file is closed here
            // instead of leaking.
            cipher.stream(source)
        } catch (error: Exception) {
            source.close()
            throw error
        }
    }

    override fun removeFile(id: String) {
        // Invalid ids are ignored silently, and the result of delete is not checked.
        if (UUID_PATTERN.matches(id)) File(directory, "$id.enc").delete()
    }

    private fun atomicWrite(target: File, write: (OutputStream) -> Unit) {
        val temporary = File(directory, "${target.name}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                write(stream)
                // Syncs the data to disk before the rename, so the target is never replaced by a
                // file that is only partly stored.
                stream.fd.sync()
            }
            // Checked after writing, so an account deleted during a slow write gets no new file;
            // the throw falls into the catch, which removes the temporary file.
            check(!deleted.exists()) { "Account deleted" }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        // After a successful move the temporary file is gone, so this delete normally has nothing
        // to do.
        temporary.delete()
    }

    companion object {
        private val KEY_LOCK = Any()
        /**
         * Accepts any 36 characters drawn from hex digits and '-'.
         */
        private val UUID_PATTERN = Regex("[a-fA-F0-9-]{36}")
    }
}
