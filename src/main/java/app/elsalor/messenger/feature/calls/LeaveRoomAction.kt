package app.elsalor.messenger.feature.calls

/**
 * The room id is fixed at construction, not read from activeRoomId.
 */
internal class LeaveRoomAction(
    private val controller: GroupCallController,
    private val roomId: String,
) {
    suspend fun run() {
        controller.signalingClient.leaveRoom(roomId)
    }
}
