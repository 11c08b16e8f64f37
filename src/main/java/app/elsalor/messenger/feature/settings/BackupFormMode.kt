/*
 * Two modes of a backup form, private to this file.
 */
package app.elsalor.messenger.feature.settings

private enum class BackupFormMode { Save, Restore }
