/*
 * Holds one ban length choice: its label, an optional day count and a custom flag.
 */
package app.elsalor.messenger.feature.chat

private data class BanDurationOption(
    val label: String,
    val days: Long?,
    val custom: Boolean = false
)
