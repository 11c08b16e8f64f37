/*
 * Lists per-account on/off settings, each with a string name and a default value that is true
 * unless the entry passes false.
 */
package app.elsalor.messenger.core.common.model

enum class AccountToggle(
    val wireName: String,
    val defaultValue: Boolean = true
) {
    DirectMessages("dm"),
    Groups("groups"),
    Mentions("mentions"),
    IncomingCalls("incomingCalls"),
    MissedCalls("missedCalls"),
    /**
     * Reactions and ContactDiscovery are the only entries whose default is false.
     */
    Reactions("reactions", false),
    Badge("badge"),
    ShowPreview("showPreview"),
    ShowSender("showSender"),
    ShowOnline("showOnline"),
    ShowLastSeen("showLastSeen"),
    ReadReceipts("readReceipts"),
    ContactDiscovery("contactDiscovery", false)
}
