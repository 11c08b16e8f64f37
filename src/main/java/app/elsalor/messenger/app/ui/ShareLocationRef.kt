package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Shares a location (two coordinates and an optional string).
internal class ShareLocationRef(
    private val controller: ChatThreadController,
) : Function3<Double, Double, String?, Unit> {
    /**
     * The coordinates keep their order. A null p3 is passed on as null.
     */
    override fun invoke(p1: Double, p2: Double, p3: String?) = controller.shareLocation(p1, p2, p3)
}
