/*
 * Call lifecycle states. Outgoing, Incoming, Connecting, Active and Restoring carry the call's
 * CallInfo; Idle, Ended and Failed do not.
 */
package app.elsalor.messenger.core.common.model

/**
 * Call state machine.
 */
sealed interface CallState {
    data object Idle : CallState

    data class Outgoing(val info: CallInfo) : CallState

    data class Incoming(val info: CallInfo) : CallState

    data class Connecting(val info: CallInfo) : CallState

    /**
     * Only Active records a start time, in milliseconds.
     */
    data class Active(
        val info: CallInfo,
        val startedAtMs: Long,
    ) : CallState

    /**
     * Ended carries a typed EndReason, while Failed carries free text.
     */
    data class Ended(val reason: EndReason) : CallState

    data class Failed(val reason: String) : CallState

    data class Restoring(val info: CallInfo) : CallState

    enum class EndReason {
        LocalHangup,
        RemoteHangup,
        Rejected,
        Timeout,
        ConnectionLost,
        HandledElsewhere,
        Unavailable,
    }
}
