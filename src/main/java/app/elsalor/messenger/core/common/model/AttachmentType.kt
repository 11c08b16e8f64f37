/*
 * Lists four attachment kinds: Image, Video, Audio and File.
 */
package app.elsalor.messenger.core.common.model

enum class AttachmentType {
    Image,
    Video,
    Audio,
    File,
}
