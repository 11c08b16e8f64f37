/*
 * Signals an attachment over the upload size limit, reported as an I/O failure.
 */
package app.elsalor.messenger.data.chat.remote

import java.io.IOException

internal class AttachmentTooLargeException : IOException(
    "Файл слишком велик (максимум 250 МБ)",
)
