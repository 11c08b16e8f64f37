/*
 * Holds a replaceable back callback for a group dialog.
 */
package app.elsalor.messenger.feature.chat

private class GroupDialogBackRouter(var onBack: () -> Unit)
