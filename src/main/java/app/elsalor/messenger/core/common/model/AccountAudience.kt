/*
 * Audience choices with their wire strings; fromWire throws IllegalArgumentException on any string
 * that matches no wireName exactly.
 */
package app.elsalor.messenger.core.common.model

enum class AccountAudience(
    val wireName: String,
) {
    Everyone("everyone"),
    Contacts("contacts"),
    Nobody("nobody"),
    ;

    companion object {
        fun fromWire(value: String): AccountAudience {
            return entries.firstOrNull { it.wireName == value } ?: throw IllegalArgumentException("Unknown audience")
        }
    }
}
