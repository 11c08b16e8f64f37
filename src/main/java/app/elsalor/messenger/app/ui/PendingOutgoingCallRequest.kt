/*
 * Holds the target user, display name, call type, optional avatar and two optional link values for
 * a pending outgoing call.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.CallType

internal data class PendingOutgoingCallRequest(
    val userId: String,
    val name: String,
    val callType: CallType,
    val avatarUrl: String?,
    val linkToken: String?,
    val linkCallId: String?,
)
