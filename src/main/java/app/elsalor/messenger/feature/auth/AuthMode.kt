/*
 * Lists the two forms the auth screen can show: login and sign-up.
 */
package app.elsalor.messenger.feature.auth

enum class AuthMode {
    Login,
    SignUp,
}
