/*
 * Text size choices, each with a scale factor; Normal is 1.
 */
package app.elsalor.messenger.feature.settings

enum class AppearanceTextSize(val scale: Float) {
    Small(0.875f),
    Normal(1f),
    Large(1.15f),
}
