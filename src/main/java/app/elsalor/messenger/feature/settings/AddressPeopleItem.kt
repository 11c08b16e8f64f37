/*
 * Shows one person from the list as a lazy-list row with their name and @-prefixed username, and
 * hands the state and addPerson callback to the row's content.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState

@Composable
internal fun LazyItemScope.`AddressPeopleItem`(
  index: Int,
    items: List<AccountPerson>,
    state: AddressBookState,
    addPerson: (String) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val person = items[index]
    AddressPersonRow(person.name, "@${person.username}") {
        AddressPersonRowContent(state, addPerson, person)
    }
}
