package app.elsalor.messenger.feature.calls

// Forwards sound cues to the given audio manager.
internal fun playSoundCues(audioManager: CallAudioManager): (CallCue) -> Unit = audioManager::playCue
