/*
 * Converts the address-book model types to and from org.json objects, with one encode and one
 * decode overload of the same name per type. A snapshot entry is encoded by adding entry fields to
 * the card's own JSONObject, so decoding reads the card keys straight from the entry row. Optional
 * values are written as JSON null or left out. The decoders treat a missing key, a blank string or
 * the text "null" as absent, because optString turns a JSON null into "null".
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.AddressSnapshot
import app.elsalor.messenger.core.common.model.ContactCandidate
import app.elsalor.messenger.core.common.model.ContactCard

import org.json.JSONArray
import org.json.JSONObject

object AddressCodec {
    fun card(card: ContactCard) = JSONObject()
        .put("name", card.name)
        .put("phones", JSONArray(card.phones))
        .put("emails", JSONArray(card.emails))
        .put("usernames", JSONArray(card.usernames))

    /**
     * Every card key is required, since getString and getJSONArray throw JSONException when a key
     * is missing. This overload also parses whole snapshot entry rows, whose card keys sit at top
     * level.
     */
    fun card(json: JSONObject) = ContactCard(
        name = json.getString("name"),
        phones = strings(json.getJSONArray("phones")),
        emails = strings(json.getJSONArray("emails")),
        usernames = strings(json.getJSONArray("usernames")),
    )

    private fun person(json: JSONObject) = AccountPerson(
        id = json.getString("id"),
        username = json.getString("username"),
        name = json.getString("name"),
        avatarUrl = json.optString("avatar").takeUnless { it.isBlank() || it == "null" },
    )
    private fun person(person: AccountPerson) = JSONObject()
        .put("id", person.id)
        .put("username", person.username)
        .put("name", person.name)
        .put("avatar", person.avatarUrl ?: JSONObject.NULL)

    fun snapshot(json: JSONObject) = AddressSnapshot(
        entries = json.getJSONArray("entries").let { rows ->
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // Unlike person and linkedUserId, the candidates array is required on every row,
                // even when it is empty.
                val candidates = row.getJSONArray("candidates")
                AddressEntry(
                    id = row.getString("id"),
                    version = row.getLong("version"),
                    deleted = row.getBoolean("deleted"),
                    card = card(row),
                    linkedUserId = row.optString("linkedUserId").takeUnless { it.isBlank() || it == "null" },
                    person = row.optJSONObject("person")?.let(::person),
                    candidates = (0 until candidates.length()).map { position: Int ->
                        val candidate = candidates.getJSONObject(position)
                        ContactCandidate(
                            person = person(candidate.getJSONObject("person")),
                            reason = candidate.getString("reason"),
                        )
                    },
                )
            }
        },
        revision = json.getLong("revision"),
    )

    /**
     * The entry keys share one JSON object with the card keys, so an entry field named like a card
     * field would overwrite it.
     */
    fun snapshot(snapshot: AddressSnapshot) = JSONObject()
        .put("revision", snapshot.revision)
        .put("entries", JSONArray(snapshot.entries.map { entry ->
            card(entry.card)
                .put("id", entry.id)
                .put("version", entry.version)
                .put("deleted", entry.deleted)
                .put("linkedUserId", entry.linkedUserId ?: JSONObject.NULL)
                .put("person", entry.person?.let(::person) ?: JSONObject.NULL)
                .put("candidates", JSONArray(entry.candidates.map { candidate ->
                    JSONObject().put("person", person(candidate.person)).put("reason", candidate.reason)
                }))
        }))

    fun operation(operation: AddressOperation) = JSONObject()
        .put("operationId", operation.operationId)
        .put("type", operation.type)
        .apply {
            // Only non-null optional fields are written. The decoder maps a missing or blank value
            // to null, so a name of "" is written as "name":"" and read back as null.
            operation.entryId?.let { put("entryId", it) }
            operation.baseVersion?.let { put("baseVersion", it) }
            operation.personId?.let { put("personId", it) }
            operation.name?.let { put("name", it) }
            operation.sourceId?.let { put("sourceId", it) }
            operation.sourceKey?.let { put("sourceKey", it) }
            operation.card?.let { put("card", card(it)) }
        }

    fun operation(json: JSONObject) = AddressOperation(
        operationId = json.getString("operationId"),
        type = json.getString("type"),
        entryId = json.optString("entryId").takeIf { it.isNotBlank() },
        baseVersion = if (json.has("baseVersion")) json.getLong("baseVersion") else null,
        personId = json.optString("personId").takeIf { it.isNotBlank() },
        name = json.optString("name").takeIf { it.isNotBlank() },
        sourceId = json.optString("sourceId").takeIf { it.isNotBlank() },
        sourceKey = json.optString("sourceKey").takeIf { it.isNotBlank() },
        card = json.optJSONObject("card")?.let(::card),
    )

    /**
     * Element order is kept, and an empty array yields an empty list.
     */
    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)
}
