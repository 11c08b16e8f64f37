/*
 * Holds one call-history row as display-ready values, such as a preformatted timestamp and an
 * optional duration label.
 */
package app.elsalor.messenger.feature.calls

data class CallLogEntry(
    val id: String,
    val remoteUserId: String,
    val name: String,
    val callType: CallLogType,
    val direction: CallLogDirection,
    val timestamp: String,
    val durationLabel: String?,
    val missed: Boolean,
    val avatarUrl: String? = null,
    val outcome: String? = null,
    val answeredElsewhere: Boolean = false,
    val localOnly: Boolean = false,
)
