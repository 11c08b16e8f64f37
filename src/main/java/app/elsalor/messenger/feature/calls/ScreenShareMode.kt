/*
 * The kind of content shared: Text keeps full size, Motion keeps 30 fps.
 */
package app.elsalor.messenger.feature.calls

enum class ScreenShareMode { Text, Motion }
