/*
 * Suspending initializer that passes the actions current at call time to state.initialize.
 */
package app.elsalor.messenger.feature.chat

/**
 * 群管理页初始化。
 */
internal class GroupInitializer(
    private val state: GroupManagementState,
    private val currentActions: () -> GroupManagementActions,
) {
    suspend operator fun invoke() {
        state.initialize(currentActions())
    }
}
