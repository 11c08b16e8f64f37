package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.GroupCallParticipant

/** Key lookup by index — captures the caller's `key` callback. */
private class ParticipantSheetKeyAt(
    private val key: (GroupCallParticipant) -> Any,
    private val items: List<GroupCallParticipant>,
) : (Int) -> Any {
    /**
     * Index must lie within items or this throws; the key callback must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
