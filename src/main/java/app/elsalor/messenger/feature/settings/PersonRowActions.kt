/*
 * Builds the trailing actions of a person row: a chat button, and a remove button with a one-item
 * dropdown menu. The chat button runs openChat in the given scope and writes progress into opening
 * and failure into actionError. Those states are hoisted, so the caller sees them too. Removal
 * takes two steps: the button opens the menu, and choosing its item closes the menu and stores the
 * person in confirmation. Nothing here removes the contact itself. Each click handler is a small
 * class implementing () -> Unit, remembered so that recompositions reuse it.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * opening, actionError and confirmation are MutableStates owned by the caller, so every write made
 * here is visible to whoever passed them in.
 */
internal class PersonRowActions(
    private val scope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val person: AccountPerson,
    private val opening: MutableState<Boolean>,
    private val actionError: MutableState<Boolean>,
    private val state: AccountSettingsUiState,
    private val confirmation: MutableState<AccountPerson?>,
) {
    @Composable
    fun RowScope.Content() {
        // The chat button stays disabled from the moment the launched coroutine sets opening until
        // its finally block clears it.
        IconButton(
            onClick =
                remember(scope, openChat, person) {
                    // The handler is rebuilt only when scope, openChat or person changes.
                    PersonOpenAction(scope, openChat, person, opening, actionError)
                },
            enabled = !opening.value,
        ) { PersonChatIcon(person) }
        // Menu visibility is local to this row and survives recomposition, but it starts closed
        // whenever the row re-enters composition.
        val menuExpanded = remember { mutableStateOf(false) }
        // Built once per composition and used as the remove icon's description, in the form label
        // · name.
        val removeContact = stringResource(R.string.account_remove_contact) + " · " + person.name
        // The Box anchors the dropdown to the remove button, so the menu opens at that button.
        Box {
            // This button only opens the menu and stays disabled while contacts load.
            IconButton(
                onClick = remember { PersonMenuToggle(menuExpanded) },
                enabled = !state.contactsLoading,
            ) { PersonRemoveIcon(removeContact) }
            // Dismissing the menu closes it without touching confirmation.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = remember { PersonMenuDismiss(menuExpanded) },
            ) { PersonMenuContent(person, menuExpanded, confirmation) }
        }
    }
}

/**
 * Chat icon whose description includes the person's name, in the same label · name form.
 */
@Composable
private fun PersonChatIcon(person: AccountPerson) {
    Icon(
        Icons.AutoMirrored.Default.Chat,
        contentDescription = stringResource(R.string.account_chat) + " · " + person.name,
    )
}

// Opens the chat in the background, tracking progress and failure in the given states.
private class PersonOpenAction(
    private val scope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val person: AccountPerson,
    private val opening: MutableState<Boolean>,
    private val actionError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Both states are written inside the coroutine, so they change once it starts running.
            // Resetting actionError clears any failure left by the previous attempt.
            opening.value = true
            actionError.value = false
            try {
                openChat(person)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Any other Exception marks failure. Cancelling the scope is passed on and leaves
                // actionError unset.
                actionError.value = true
            } finally {
                // The finally block runs on success, failure and cancellation alike, so the chat
                // button is re-enabled after every attempt that started.
                opening.value = false
            }
        }
    }
}

/**
 * This sets expanded to true instead of toggling it, so repeated taps keep the menu open.
 */
private class PersonMenuToggle(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}

/**
 * Error-tinted remove icon; its full description is built by the caller.
 */
@Composable
private fun PersonRemoveIcon(contentDescription: String) {
    Icon(
        Icons.Default.PersonRemove,
        contentDescription = contentDescription,
        tint = MaterialTheme.colorScheme.error,
    )
}

private class PersonMenuDismiss(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}

/**
 * The item's icon has no description because the text beside it already labels the item.
 */
@Composable
private fun PersonMenuContent(
    person: AccountPerson,
    expanded: MutableState<Boolean>,
    confirmation: MutableState<AccountPerson?>,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.account_remove_contact)) },
        onClick =
            remember(person) {
                // The handler is rebuilt when person changes.
                PersonRemoveAction(person, expanded, confirmation)
            },
        leadingIcon = { Icon(Icons.Default.PersonRemove, contentDescription = null) },
        colors =
            MenuDefaults.itemColors(
                textColor = MaterialTheme.colorScheme.error,
                leadingIconColor = MaterialTheme.colorScheme.error,
            ),
    )
}

/**
 * Choosing the item only records the person in confirmation; no removal happens in this code.
 */
private class PersonRemoveAction(
    private val person: AccountPerson,
    private val expanded: MutableState<Boolean>,
    private val confirmation: MutableState<AccountPerson?>,
) : () -> Unit {
    override fun invoke() {
        // One tap both hides the menu and records which person is pending confirmation.
        expanded.value = false
        confirmation.value = person
    }
}
