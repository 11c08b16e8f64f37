/*
 * Declares a file-private log tag string named after the group call controller.
 */
package app.elsalor.messenger.feature.calls

private const val TAG: String = "GroupCallController"
