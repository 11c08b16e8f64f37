/*
 * Signals that group management access was refused.
 */
package app.elsalor.messenger.feature.chat

internal class GroupManagementAccessException : IllegalStateException()
