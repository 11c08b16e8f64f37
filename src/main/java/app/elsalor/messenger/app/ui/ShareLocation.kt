/*
 * Forwards two Doubles and an optional string, in that order, to the controller's shareLocation
 * method unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ShareLocation(
    private val controller: ChatThreadController,
) : (Double, Double, String?) -> Unit by controller::shareLocation
