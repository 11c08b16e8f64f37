package app.elsalor.messenger.feature.calls

/** Default item key for the participant grid. Stateless (never reads `p`), always null. */
private object ParticipantGridNullKey : (Any?) -> Nothing? {
    /**
     * A singleton object, so every use shares one instance with no captured state.
     */
    override fun invoke(p: Any?): Nothing? = null
}
