package app.elsalor.messenger.core.designsystem.component

/** Emoji plus searchable keywords. */
internal data class EmojiEntry(
    val emoji: String,
    val keywords: String,
)
