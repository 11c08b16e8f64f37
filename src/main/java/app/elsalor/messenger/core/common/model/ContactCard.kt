/*
 * Holds one contact's name plus phones, emails and usernames, each empty by default.
 */
package app.elsalor.messenger.core.common.model

data class ContactCard(
    val name: String,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val usernames: List<String> = emptyList(),
)
