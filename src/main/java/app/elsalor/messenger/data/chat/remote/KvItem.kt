/*
 * Holds one keyed record with a nullable JSON value, a version number and an update-time string.
 */
package app.elsalor.messenger.data.chat.remote

import org.json.JSONObject

data class KvItem(val key: String, val value: JSONObject?, val version: Int, val updatedAt: String)
