/*
 * Maps message content kinds to and from their wire strings.
 */
package app.elsalor.messenger.core.common.model

enum class MessageContentType(val wireValue: String) {
    Text("text"),
    Media("media"),
    Sticker("sticker"),
    Poll("poll"),
    Location("location"),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased, "image" or "round_video" become Media, and null or
         * unknown values fall back to Text.
         */
        fun fromWireValue(value: String?): MessageContentType =
            when (value?.trim()?.lowercase()) {
                "sticker" -> Sticker
                "media", "file", "audio", "image", "video", "round_video" -> Media
                "poll" -> Poll
                "location" -> Location
                else -> Text
            }
    }
}
