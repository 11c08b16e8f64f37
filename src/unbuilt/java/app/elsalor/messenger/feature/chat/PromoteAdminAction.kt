/*
 * Suspending action that calls onSetAdmin with the member's id and true, then hands the loading,
 * error and list states to reloadMembers. Cancellation propagates, and any other failure becomes a
 * message in actionError.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class PromoteAdminAction(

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

                                    onSetAdmin(sheetMember.id, true)

                                    // Skipped when onSetAdmin throws, so the list states change
                                    // only after a successful call.
                                    reloadMembers(scope, onGetMembers, isLoading, loadError, members)

                                } catch (e: CancellationException) {

                                    // This handler must come before the Exception one, since
                                    // CancellationException is an Exception and would otherwise be
                                    // swallowed and shown as an error.
                                    throw e

                                } catch (e: Exception) {

                                    // Uses a fixed fallback text when the exception carries no
                                    // message.
                                    actionError.value = e.message ?: "Ошибка"

                                }

                              }

                              }
