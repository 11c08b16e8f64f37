/*
 * Renders one address-book entry, picked by index from a shared item list, as a row in a lazy
 * list. The subtitle and the click action both depend on the entry. If the entry has a resolved
 * person, the subtitle shows the username and a click opens a chat through
 * AddressBookPersonOpenAction. Otherwise, a non-empty candidate list makes a click select the
 * entry for review through SelectEntryForReview. With neither, onClick is null. The MutableState
 * holders come from the caller and are passed on to the row actions, so changes made there to the
 * selection, view, busy, error, rename and delete targets reach every holder of the same state.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressEntry
import kotlinx.coroutines.CoroutineScope

internal class AddressEntryCardItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val selectedIdState: MutableState<String?>,
    private val viewState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>,
    private val context: Context,
    private val renameEntryState: MutableState<AddressEntry?>,
    private val newNameState: MutableState<String>,
    private val deleteEntryState: MutableState<AddressEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The cast throws if the item at i is not an AddressEntry.
        val entry = items[i] as AddressEntry
        val person: AccountPerson? = entry.person
        val subtitle =
            person
                ?.let { "@${it.username} · " + stringResource(R.string.contacts_in_elsalor) }
                ?: stringResource(
                    when {
                        // linkedUserId is checked before candidates, so an entry with a linked id
                        // and candidates but no person shows the unavailable text.
                        entry.linkedUserId != null -> R.string.contacts_unavailable
                        entry.candidates.isNotEmpty() -> R.string.contacts_has_match
                        else -> R.string.contacts_not_found
                    },
                )
        // This per-row expanded flag is kept across recompositions of this item and handed to the
        // row actions.
        val expanded = remember {
            mutableStateOf(false)
        }
        AddressPersonRow(
            name = entry.card.name,
            detail = subtitle,
            onClick =
                person?.let { resolved ->
                    remember(
                        coroutineScope,
                        openChat,
                        resolved,
                    ) {
                        // The action is rebuilt only when the scope, openChat or the resolved
                        // person changes, so the same instance is reused across recompositions.
                        AddressBookPersonOpenAction(
                            busyState,
                            openChat,
                            resolved,
                            coroutineScope,
                            errorState,
                        )
                    }
                }
                    ?: entry.candidates
                        .takeIf { it.isNotEmpty() }
                        ?.let
                        {
                            remember(
                                selectedIdState,
                                entry,
                                viewState,
                            ) {
                                // This is reached only when there is no person and at least one
                                // candidate.
                                SelectEntryForReview(
                                    entry,
                                    selectedIdState,
                                    viewState,
                                )
                            }
                        },
        ) {
            AddressPersonRowActions(
                entry,
                selectedIdState,
                viewState,
                coroutineScope,
                context,
                busyState,
                errorState,
                expanded,
                renameEntryState,
                newNameState,
                deleteEntryState,
            )
        }
    }
}
