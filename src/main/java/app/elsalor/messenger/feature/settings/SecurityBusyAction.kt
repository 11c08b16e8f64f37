/*
 * Names the security operation that is running, so the screen can mark it busy.
 */
package app.elsalor.messenger.feature.settings

internal enum class SecurityBusyAction {
    SetPassword,
    ChangePassword,
    SaveCloudBackup,
    RestoreBackup
}
