/*
 * Holds a file's name together with its size in bytes.
 */
package app.elsalor.messenger.data.chat.outbox

data class OutboxFileInfo(val name: String, val sizeBytes: Long)
