/*
 * Implements an interaction source that discards every emitted interaction and exposes an empty
 * flow, so observers never see presses.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

internal class CallInteractionSource : MutableInteractionSource {
    override val interactions: Flow<Interaction> = emptyFlow()

    override suspend fun emit(interaction: Interaction) = Unit

    /**
     * Reports success even though nothing is stored.
     */
    override fun tryEmit(interaction: Interaction): Boolean = true
}
