/*
 * Holds the id, caller name and call type of an incoming call as one value.
 */
package app.elsalor.messenger.app

import app.elsalor.messenger.core.common.model.CallType

data class IncomingCallExtras(
    val callId: String,
    val callerName: String,
    val callType: CallType,
)
