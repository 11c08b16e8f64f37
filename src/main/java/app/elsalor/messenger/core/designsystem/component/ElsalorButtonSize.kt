/*
 * Plain Int heights and horizontal paddings per button size; both drop from Large to Small.
 */
package app.elsalor.messenger.core.designsystem.component

enum class ElsalorButtonSize(internal val height: Int, internal val horizontalPad: Int) {
    Large(56, 24),
    Medium(48, 20),
    Small(36, 16),
}
