/*
 * Takes a Long and hands it to the controller's jumpToDate, with no validation or conversion done
 * here.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class JumpToDate(
    private val controller: ChatThreadController,
) : (Long) -> Unit by controller::jumpToDate
