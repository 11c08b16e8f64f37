/*
 * Converts chat folders to and from org.json objects. Parsing reads the "folders" array, turns
 * each object into a ChatFolder through toChatFolder, skips non-objects and entries with a blank
 * id, then sorts by order. parseChatFolderSet pairs that list with "version", which defaults to 0.
 * toFoldersJsonArray writes the same keys back, with a missing emoji written as JSON null.
 */
package app.elsalor.messenger.core.common.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A null array gives an empty list, and blank entries are dropped, so ["a", "", " "] becomes
 * ["a"].
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index, "")
            if (value.isNotBlank()) add(value)
        }
    }
}

private fun JSONObject.toChatFolder(index: Int): ChatFolder? {
    val id = optString("id", "").trim()
    // Returns null so parseChatFolders skips the entry; the id is trimmed before this check.
    if (id.isBlank()) return null
    val rulesJson = optJSONObject("rules") ?: JSONObject()
    // Order falls back to the array position, so the third entry without "order" gets 2; a missing
    // rules object yields three empty lists.
    return ChatFolder(
        id = id,
        name = optString("name", ""),
        // A blank value or the literal text "null" counts as no emoji
        emoji = if (isNull("emoji")) null else optString("emoji", "").trim().ifBlank { null }.takeIf { it != "null" },
        order = optInt("order", index),
        rules = ChatFolderRules(
            include = rulesJson.optJSONArray("include").toStringList(),
            includeChatIds = rulesJson.optJSONArray("includeChatIds").toStringList(),
            excludeChatIds = rulesJson.optJSONArray("excludeChatIds").toStringList()
        )
    )
}

/**
 * A missing "folders" key gives an empty list; sortedBy is stable, so folders with equal order
 * keep their array order.
 */
fun JSONObject.parseChatFolders(): List<ChatFolder> {
    val array = optJSONArray("folders") ?: JSONArray()
    return buildList {
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            obj.toChatFolder(index)?.let(::add)
        }
    }.sortedBy { it.order }
}

fun JSONObject.parseChatFolderSet(): ChatFolderSet =
    ChatFolderSet(
        parseChatFolders(),
        optInt("version", 0)
    )

@Throws(JSONException::class)
fun List<ChatFolder>.toFoldersJsonArray(): JSONArray =
    JSONArray().apply {
        // The qualified this names the list, because inside apply the plain this is the new
        // JSONArray.
        this@toFoldersJsonArray.forEach { folder ->
            put(
                JSONObject()
                    .put("id", folder.id)
                    .put("name", folder.name)
                    .put("emoji", folder.emoji ?: JSONObject.NULL)
                    .put("order", folder.order)
                    .put(
                        "rules",
                        JSONObject()
                            .put("include", JSONArray(folder.rules.include))
                            .put("includeChatIds", JSONArray(folder.rules.includeChatIds))
                            .put("excludeChatIds", JSONArray(folder.rules.excludeChatIds))
                    )
            )
        }
    }
