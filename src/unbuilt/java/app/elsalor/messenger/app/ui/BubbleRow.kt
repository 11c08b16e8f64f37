/*
 * Holds the display values for one message bubble; sender and status stay null unless a caller
 * supplies them.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.designsystem.component.ElsalorBubbleStyle
import app.elsalor.messenger.core.designsystem.component.MessageStatus

internal data class BubbleRow(
    val text: String,
    val style: ElsalorBubbleStyle,
    val timestamp: String,
    val sender: String? = null,
    val status: MessageStatus? = null,
)
