/*
 * Per-chat state that AccountAlertSnapshot reads when deciding on alerts.
 */
package app.elsalor.messenger.core.common.model

data class AccountAlertChat(
    val id: String,
    val isGroup: Boolean,
    val archived: Boolean,
    val muted: Boolean,
    val peers: Set<String>,
)
