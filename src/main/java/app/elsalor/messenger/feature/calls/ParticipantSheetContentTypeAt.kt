package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.GroupCallParticipant

/** Content type lookup by index — captures the caller's `contentType` callback. */
private class ParticipantSheetContentTypeAt(
    private val contentType: (GroupCallParticipant) -> Any?,
    private val items: List<GroupCallParticipant>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
