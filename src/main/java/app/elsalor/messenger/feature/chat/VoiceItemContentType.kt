/*
 * Wraps a per-attachment content-type function so voice rows can be typed by their index into the
 * items list.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatSharedAttachment

class VoiceItemContentType(
    private val contentType: (ChatSharedAttachment) -> Any?,
    private val items: List<ChatSharedAttachment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
