/*
 * Names five call phases, from incoming or outgoing through active and restoring.
 */
package app.elsalor.messenger.feature.calls

enum class PersistedCallPhase {
    Incoming,
    Outgoing,
    Connecting,
    Active,
    Restoring,
}
