/*
 * Returns a copy of a push payload, leaving the input map unchanged, with a "badgeEnabled" flag
 * added and sender or preview fields hidden as the account's policy requires.
 */
package app.elsalor.messenger.feature.push

import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountToggle

fun redactNotificationData(
    policy: AccountPolicy,
    data: Map<String, String>,
    genericTitle: String,
): Map<String, String> {
    val result = data.toMutableMap()
    result["badgeEnabled"] = policy.enabled(AccountToggle.Badge).toString()
    if (!policy.enabled(AccountToggle.ShowSender)) {
        listOf(
            "title", "callerName", "senderName", "fromName", "initiatorName",
            "callerAvatar", "senderAvatar", "fromAvatar", "icon",
        ).forEach(result::remove)
        result["title"] = genericTitle
        result["callerName"] = genericTitle
        result["initiatorName"] = genericTitle
        // Group bodies carry a "Sender: " prefix that has to be stripped as well
        if (data["senderRedacted"] != "true" && data["isGroup"] == "true") {
            // For example, "Sender: hi" becomes "hi", a body with no ": " is kept as it is, and a
            // missing body becomes empty. The senderRedacted check stops a second pass from
            // stripping again.
            result["body"] = result["body"].orEmpty().substringAfter(": ", result["body"].orEmpty())
        }
        result["senderRedacted"] = "true"
    }
    if (!policy.enabled(AccountToggle.ShowPreview)) result["body"] = ""
    return result
}
