/*
 * Suspending callable that forwards its six arguments, in order, to the controller's submitMedia
 * and returns its Boolean; the four Strings are positional, so a swap still compiles.
 */
package app.elsalor.messenger.app.ui

import android.net.Uri
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class SubmitMediaRef(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(
        arg1: Uri,
        arg2: String,
        arg3: String,
        arg4: String,
        arg5: Boolean,
        arg6: String,
    ): Boolean =
        controller.submitMedia(arg1, arg2, arg3, arg4, arg5, arg6)
}
