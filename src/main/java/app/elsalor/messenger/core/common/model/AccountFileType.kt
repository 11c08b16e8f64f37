/*
 * File categories, each with a wire name; All has none (null).
 */
package app.elsalor.messenger.core.common.model

enum class AccountFileType(val wireName: String?) {
    All(null),
    Image("image"),
    Video("video"),
    Audio("audio"),
    File("file"),
}
