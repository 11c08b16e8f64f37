/*
 * Three cloud password states: unlock, first-time setup, or unavailable.
 */
package app.elsalor.messenger.feature.auth

enum class CloudPasswordMode {
    Unlock,
    Setup,
    Unavailable,
}
