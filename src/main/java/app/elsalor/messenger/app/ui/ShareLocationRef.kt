package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Shares a location (two coordinates and an optional string).
internal class ShareLocationRef(
    private val controller: ChatThreadController,
) : Function3<Double, Double, String?, Unit> {
    /**
     * The coordinates keep their order. A null label is passed on as null.
     */
    override fun invoke(lat: Double, lng: Double, label: String?) = controller.shareLocation(lat, lng, label)
}
