package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountAudience
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.common.model.QuietHours
import org.json.JSONObject

/**
 * Strict read: a missing key throws JSONException from get(), and a value of another type, such as
 * the string "true", fails with "Invalid <key>" instead of being converted.
 */
private fun JSONObject.parseAccountBoolean(key: String): Boolean = checkNotNull(get(key) as? Boolean) {
    "Invalid $key"
}

private fun JSONObject.parseAccountString(key: String): String = checkNotNull(get(key) as? String) {
    "Invalid $key"
}

/**
 * Every toggle except ContactDiscovery must be present, or parsing throws.
 */
fun parseAccountPolicy(json: JSONObject): AccountPolicy = with(json) {
    AccountPolicy(
        AccountToggle.entries.associateWith { toggle ->
            // Older servers may omit the contact discovery flag; treat it as disabled.
            if (toggle == AccountToggle.ContactDiscovery && !has(toggle.wireName)) false else parseAccountBoolean(toggle.wireName)
        },
        QuietHours(parseAccountBoolean("quietEnabled"), parseAccountString("quietFrom"), parseAccountString("quietUntil"), parseAccountString("timeZone")),
        AccountAudience.fromWire(parseAccountString("writers")),
        AccountAudience.fromWire(parseAccountString("invites"))
    )
}

/**
 * Each change yields an object holding only its own fields; Quiet always sends all four
 * quiet-hours fields together.
 */
fun AccountPolicyChange.toJson(): JSONObject = when (this) {
    is AccountPolicyChange.Toggle -> JSONObject().put(toggle.wireName, enabled)
    is AccountPolicyChange.Audience -> JSONObject().put(field.wireName, value.wireName)
    is AccountPolicyChange.Quiet -> JSONObject()
        .put("quietEnabled", hours.enabled)
        .put("quietFrom", hours.from)
        .put("quietUntil", hours.until)
        .put("timeZone", hours.timeZone)
}
