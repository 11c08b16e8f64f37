/*
 * States of ScreenShareLifecycle; a session starts at Idle and returns to it.
 */
package app.elsalor.messenger.feature.calls

enum class ScreenSharePhase { Idle, RequestingPermission, Starting, Sharing }
