/*
 * Suspending callable that forwards four String arguments, in order, to the controller's
 * submitText and returns its Boolean result unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class SubmitTextRef(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(
        arg1: String,
        arg2: String,
        arg3: String,
        arg4: String,
    ): Boolean =
        controller.submitText(arg1, arg2, arg3, arg4)
}
