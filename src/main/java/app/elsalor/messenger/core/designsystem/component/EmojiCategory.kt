package app.elsalor.messenger.core.designsystem.component

/** A categorized group of emoji. */
internal data class EmojiCategory(
    val id: String,
    val icon: String,
    val entries: List<EmojiEntry>,
)
