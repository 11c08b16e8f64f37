/*
 * Chooses between the two text field styles, Default or Search.
 */
package app.elsalor.messenger.core.designsystem.component

enum class ElsalorTextFieldStyle {
    Default,
    Search,
}
