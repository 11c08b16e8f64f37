package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class AudioStateCollector(
    private val controller: GroupCallController,
) : FlowCollector<Boolean> {
    /**
     * The emitted flag is ignored; every emission triggers a full audio resync.
     */
    override suspend fun emit(joined: Boolean) {
        controller.syncAudioState()
    }
}
