/*
 * One file in a chat; mediaUrl may be absent.
 */
package app.elsalor.messenger.core.common.model

data class AccountFile(
    val id: String,
    val chatId: String,
    val name: String,
    val type: String,
    val createdAt: String,
    val mediaUrl: String? = null,
)
