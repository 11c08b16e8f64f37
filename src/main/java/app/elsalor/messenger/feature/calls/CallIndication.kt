/*
 * Draws press feedback for call screens as a Modifier.Node. The factory object creates one node
 * per interaction source. The node counts presses from that source's flow and, while any press is
 * held, redraws a translucent white rectangle over the content.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Press feedback inside call screens: a faint light wash over the pressed element instead of a
 * Material ripple. Sources that never emit (see [rememberCallInteractionSource]) show nothing.
 */
internal object CallIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        CallIndicationNode(interactionSource)

    /**
     * Identity equality means every use compares equal, so Compose can keep existing nodes instead
     * of recreating them.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = javaClass.hashCode()
}

private class CallIndicationNode(
    private val interactionSource: InteractionSource,
) : Modifier.Node(), DrawModifierNode {
    /**
     * A counter rather than a flag, so with overlapping presses the wash clears only after all of
     * them end. The floor at 0 keeps an unmatched release from going negative.
     */
    private var pressed = 0

    override fun onAttach() {
        // The node's coroutineScope is cancelled on detach, which stops collection when the node
        // leaves.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> pressed += 1
                    is PressInteraction.Release, is PressInteraction.Cancel -> pressed = (pressed - 1).coerceAtLeast(0)
                }
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        // Drawn after the content, so the 12% white wash lies on top of it.
        if (pressed > 0) drawRect(Color.White.copy(alpha = 0.12f))
    }
}
