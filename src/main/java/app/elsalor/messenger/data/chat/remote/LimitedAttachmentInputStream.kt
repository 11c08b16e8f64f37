/*
 * Wraps an input stream, counts the bytes actually read, and throws AttachmentTooLargeException
 * once the total passes 262,144,000 bytes.
 */
package app.elsalor.messenger.data.chat.remote

import java.io.FilterInputStream
import java.io.InputStream

// Ограничивает фактически прочитанный размер вложения.
class LimitedAttachmentInputStream(input: InputStream) : FilterInputStream(input) {
    var count = 0L
        private set

    override fun read(): Int {
        val value = `in`.read()
        if (value >= 0) count(1)
        return value
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        return count(`in`.read(bytes, offset, length))
    }

    private fun count(read: Int): Int {
        if (read > 0) count += read.toLong()
        // The check runs after adding, so a read that crosses the limit throws even though its
        // bytes already landed in the buffer; for example, 262,143,990 plus 100 throws.
        if (count > 262_144_000L) throw AttachmentTooLargeException()
        return read
    }
}
