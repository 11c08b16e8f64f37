/*
 * Suspending action that calls onSetAdmin with the member's id and false, then hands the loading,
 * error and list states to reloadMembers. Any failure other than cancellation is written to
 * actionError instead of propagating.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DemoteAdminAction(

    private val onSetAdmin: suspend (String, Boolean) -> Unit,

    private val sheetMember: app.elsalor.messenger.core.common.model.GroupMember,

    private val scope: CoroutineScope,

    private val onGetMembers: suspend () -> List<app.elsalor.messenger.core.common.model.GroupMember>,

    private val isLoading: MutableState<Boolean>,

    private val loadError: MutableState<String>,

    private val members: MutableState<List<app.elsalor.messenger.core.common.model.GroupMember>>,

    private val actionError: MutableState<String>,

) {

                              suspend operator fun invoke() {

                                try {

                                    onSetAdmin(sheetMember.id, false)

                                    // Reached only when onSetAdmin returns normally, so a failed
                                    // change skips this call and leaves the list states untouched.
                                    reloadMembers(scope, onGetMembers, isLoading, loadError, members)

                                } catch (e: Exception) {

                                    // Rethrown so cancellation still stops the coroutine rather
                                    // than being shown as an action error.
                                    if (e is CancellationException) throw e

                                    // A fixed fallback text is used when the exception has no
                                    // message.
                                    actionError.value = e.message ?: "Ошибка"

                                }

                              }

                              }
