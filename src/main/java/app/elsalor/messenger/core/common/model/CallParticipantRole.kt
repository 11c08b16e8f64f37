/*
 * Marks which side of a call a participant is on: Caller or Callee.
 */
package app.elsalor.messenger.core.common.model

enum class CallParticipantRole {
    Caller,
    Callee,
}
