/*
 * Identifies a shared screen by participant identity and publication SID.
 */
package app.elsalor.messenger.feature.calls

data class ScreenShareKey(val identity: String, val publicationSid: String)
