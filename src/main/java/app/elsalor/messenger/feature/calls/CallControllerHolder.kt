/*
 * Gives framework components the live call controller, if any, and a saved call snapshot, and lets
 * them queue an action for a call by its id.
 */
package app.elsalor.messenger.feature.calls

/**
 * Exposes the process-scoped [CallController] and the persisted call snapshot to framework
 * components such as [CallForegroundService].
 */
interface CallControllerHolder {
    val activeCallController: CallController?
    val persistedCallSnapshot: PersistedCallSnapshot?

    /** Queues an action for the call with [callId] to be carried out later. */
    fun queuePendingCallAction(callId: String, action: PendingCallActionKind)
}
