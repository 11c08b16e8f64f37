/*
 * Exposes ChatThreadController.cancelAttachment, bound to the given controller, as a (String) ->
 * Unit.
 */
package app.elsalor.messenger.app.ui

private class CancelAttachmentFunction(
    controller: Any
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    controller,
    app.elsalor.messenger.feature.chat.controller.ChatThreadController::class.java,
    "cancelAttachment",
    "cancelAttachment(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    /**
     * Casts the stored receiver back to ChatThreadController on every call, so any other object
     * throws here.
     */
    override fun invoke(stagingId: String) {
        (receiver as app.elsalor.messenger.feature.chat.controller.ChatThreadController).cancelAttachment(stagingId)
    }
}
