/*
 * Declares a file-private log tag string named after the call timer manager.
 */
package app.elsalor.messenger.feature.calls

private const val TAG: String = "CallTimerManager"
