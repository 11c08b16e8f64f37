/*
 * Contract for reading all items in a namespace and writing one keyed JSON value with its update
 * time.
 */
package app.elsalor.messenger.data.chat.remote

import org.json.JSONException
import org.json.JSONObject

interface DraftRemote {
    suspend fun getNamespace(namespace: String): List<KvItem>

    @Throws(JSONException::class)
    suspend fun putItem(
        namespace: String,
        key: String,
        value: JSONObject,
        updatedAt: String,
    ): KvItem
}
