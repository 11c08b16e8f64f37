/*
 * Five values naming the security panels, with no data attached.
 */
package app.elsalor.messenger.feature.settings

enum class SecurityPanel { Login, Cloud, Restore, Key, Email }
