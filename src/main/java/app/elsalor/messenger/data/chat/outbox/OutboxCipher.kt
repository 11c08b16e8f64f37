/*
 * Encrypts and decrypts byte streams in a chunked AES-GCM envelope. The envelope is a version byte
 * 1, then for each chunk an end flag, the ciphertext length, a 12-byte IV and the ciphertext with
 * its tag. seal writes the envelope, stream reads it back lazily one chunk at a time, and encrypt,
 * decrypt and open wrap these two for byte arrays or copying. Each chunk's associated data covers
 * the owner, chunk index and end flag, so chunks that are reordered, cut off or moved between
 * owners fail to decrypt.
 */
package app.elsalor.messenger.data.chat.outbox

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.min

class OutboxCipher(
    private val key: () -> SecretKey,
    private val owner: String,
) {
    // Each chunk is sealed on its own; an empty final chunk marks the end of the stream.
    fun seal(input: InputStream, output: OutputStream) {
        // The key is fetched once per stream and reused for every chunk.
        val secret = key()
        val envelope = DataOutputStream(output)
        envelope.writeByte(1)
        val buffer = ByteArray(CHUNK_BYTES)
        var chunk = 0
        while (true) {
            var used = 0
            // Fills the buffer completely before sealing, so only the last data chunk can be
            // short; 150 KiB of input gives chunks of 64, 64 and 22 KiB and then an empty end
            // chunk with index 3.
            while (used < buffer.size) {
                val read = input.read(buffer, used, buffer.size - used)
                if (read < 0) break
                used += read
            }
            val done = used == 0
            // A fresh cipher for each chunk; since no IV is passed, the provider generates one,
            // and it is written out from cipher.iv.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secret)
            // Binds the chunk to its owner, position and end flag.
            cipher.updateAAD("$owner:$chunk:$done".toByteArray())
            val encrypted = cipher.doFinal(buffer, 0, used)
            envelope.writeBoolean(done)
            // The length includes the 16-byte tag, so the empty end chunk records 16.
            envelope.writeInt(encrypted.size)
            envelope.write(cipher.iv)
            envelope.write(encrypted)
            if (done) break
            chunk++
        }
        envelope.flush()
    }

    fun stream(source: InputStream): InputStream {
        val secret = key()
        val envelope = DataInputStream(source)
        // The header is checked before the stream is returned, so a wrong version byte throws to
        // the caller.
        require(envelope.readUnsignedByte() == 1) { "Invalid outbox envelope" }
        return object : InputStream() {
            private var chunk = ByteArray(0)
            private var offset = 0
            private var index = 0
            private var finished = false

            private fun ready(): Boolean {
                if (offset < chunk.size) return true
                if (finished) return false
                val done = envelope.readBoolean()
                val size = envelope.readInt()
                // Accepts anything from a lone tag up to a full chunk plus its tag.
                require(16 <= size && size < CHUNK_BYTES + 17)
                val iv = ByteArray(12)
                envelope.readFully(iv)
                val encrypted = ByteArray(size)
                envelope.readFully(encrypted)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, iv))
                // The index must match the writer's chunk counter, which starts at 0.
                cipher.updateAAD("$owner:$index:$done".toByteArray())
                chunk = cipher.doFinal(encrypted)
                offset = 0
                index++
                if (done) {
                    // The end chunk must be empty and must be the last byte of the source;
                    // trailing data is rejected.
                    require(chunk.isEmpty() && envelope.read() == -1)
                    finished = true
                    return false
                }
                // seal never writes an empty chunk before the end, so one here is rejected.
                require(chunk.isNotEmpty())
                return true
            }

            /**
             * Masks the byte to 0..255, so -1 only ever signals the end.
             */
            override fun read(): Int = if (ready()) chunk[offset++].toInt() and 0xff else -1

            override fun read(bytes: ByteArray, start: Int, length: Int): Int {
                if (length == 0) return 0
                if (!ready()) return -1
                // Returns at most what is left of the current chunk, so short reads are normal.
                val copied = min(length, chunk.size - offset)
                chunk.copyInto(bytes, start, offset, offset + copied)
                offset += copied
                return copied
            }

            /**
             * Closing the stream closes the underlying source.
             */
            override fun close() = envelope.close()
        }
    }

    fun open(input: InputStream, output: OutputStream) {
        // The source is closed through use even if the copy fails.
        stream(input).use { source -> source.copyTo(output) }
    }

    fun encrypt(bytes: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        seal(ByteArrayInputStream(bytes), output)
        return output.toByteArray()
    }

    fun decrypt(bytes: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        open(ByteArrayInputStream(bytes), output)
        return output.toByteArray()
    }

    private companion object {
        const val CHUNK_BYTES = 64 * 1024
    }
}
