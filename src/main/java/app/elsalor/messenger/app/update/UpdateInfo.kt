/*
 * Holds one release entry from the update manifest. fromJson reads versionCode, versionName,
 * apkUrl and apkSha256 with getters that throw JSONException when a key is absent or has the wrong
 * type, and it fills the other four fields with defaults.
 */
package app.elsalor.messenger.app.update

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed representation of the remote update manifest.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val minSupportedVersionCode: Int,
    val mandatory: Boolean,
    val releaseNotes: String,
    val releaseDate: String,
) {
    /**
     * An absent minSupportedVersionCode becomes 0, an absent mandatory flag becomes false, and
     * absent notes or date become empty strings.
     */
    companion object {
        /** Parses a manifest JSON object. Throws [JSONException] on missing required fields. */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): UpdateInfo = UpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            apkSha256 = json.getString("apkSha256"),
            minSupportedVersionCode = json.optInt("minSupportedVersionCode", 0),
            mandatory = json.optBoolean("mandatory", false),
            releaseNotes = json.optString("releaseNotes", ""),
            releaseDate = json.optString("releaseDate", ""),
        )
    }
}
