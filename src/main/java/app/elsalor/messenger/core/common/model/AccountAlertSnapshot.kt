/*
 * Combines the account policy, chat list and blocked ids to decide whether one alert may show;
 * allows applies local vetoes first and only then defers to the policy.
 */
package app.elsalor.messenger.core.common.model

import java.time.Instant

data class AccountAlertSnapshot(
    val policy: AccountPolicy,
    val chats: List<AccountAlertChat>,
    val blockedIds: Set<String>,
) {
    fun allows(type: String, chatId: String? = null, callerId: String? = null, mentioned: Boolean = false, now: Instant = Instant.now()): Boolean {
        // Call-end and cancel alerts pass before any block, archive or policy check.
        if (type == "call:ended" || type == "call:cancelled") return true
        // A null chatId matches no chat, so chat is null.
        val chat = chats.firstOrNull { it.id == chatId }
        if (callerId != null) {
            if (callerId in blockedIds) return false
            // A caller who is a peer in any archived direct chat is silenced, even when chatId
            // names another chat.
            if (chats.any { !it.isGroup && callerId in it.peers && it.archived }) return false
        }
        if (chat?.archived == true) return false
        // These types need a known chat.
        if (type in listOf("message:new", "reaction:added", "group_call") && chat == null) return false
        if (type in listOf("message:new", "reaction:added") && chat?.muted == true && !mentioned) return false
        return policy.allowsAlert(type, chat?.isGroup == true, mentioned, now)
    }
}
