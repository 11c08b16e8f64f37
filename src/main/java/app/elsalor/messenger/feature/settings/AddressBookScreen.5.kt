package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.PendingAddressOperation
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import java.util.Locale

private fun onSearchChanged(
    query: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    value: String,
) {
    query.value = value
    // Typing closes the country menu, so the dropdown never stays open over a changed list.
    countryMenuOpen.value = false
}

@Composable
private fun LazyItemScope.FilterPills(
    selected: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The position in this list is the filter index stored in selected; index 0 must stay
        // "everyone" because EmptyMessage treats 0 as no filter.
        listOf(
            R.string.account_everyone,
            R.string.contacts_in_elsalor,
            R.string.contacts_check,
            R.string.contacts_invite,
        ).forEachIndexed { index, label ->
            val text = stringResource(label)
            val isSelected = selected.value == index
            ElsalorFilterPill(
                text = text,
                selected = isSelected,
                onClick = { onFilterSelected(selected, index) },
            )
        }
    }
}

private fun onFilterSelected(selectedFilter: MutableState<Int>, index: Int) {
    selectedFilter.value = index
}

@Composable
private fun LazyItemScope.PendingLabel(state: AddressBookState) {
    Text(
        text = stringResource(R.string.contacts_pending, state.pending.size),
        modifier = Modifier.padding(horizontal = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The "pending:" prefix keeps these keys apart from "search:" keys in the same lazy list, where
 * duplicate keys are not allowed.
 */
private fun pendingKey(pending: PendingAddressOperation): Any =
    "pending:${pending.operation.operationId}"

@Composable
private fun LazyItemScope.EmptyMessage(
    query: MutableState<String>,
    selectedFilter: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    // Filter index 0 is "everyone", i.e. no filter applied.
    val hasNoFilter = query.value.isBlank() && selectedFilter.value == 0
    // A whitespace-only query counts as blank, so with filter 0 the book itself is empty; any
    // other case means the filters matched nothing.
    val message = if (hasNoFilter) {
        stringResource(R.string.account_contacts_empty)
    } else {
        stringResource(R.string.contacts_no_results)
    }
    Text(
        text = message,
        modifier = modifier.padding(24.dp),
    )
}

private fun entryKey(entry: AddressEntry): Any = entry.id

private fun searchEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setSearchEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

private fun searchKey(person: AccountPerson): Any = "search:${person.id}"

@Composable
private fun LazyItemScope.SearchBox(
    countryCode: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // The Box is the anchor the DropdownMenu positions itself against, so the menu opens over the
    // country tile.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SettingsTileCard {
            CountryTile(countryMenuOpen, countryCode)
        }
        DropdownMenu(
            expanded = countryMenuOpen.value,
            onDismissRequest = { countryMenuOpen.value = false },
            modifier = Modifier.heightIn(max = 400.dp),
        ) {
            CountryMenuContent(countryMenuOpen, countryCode)
        }
    }
}

@Composable
private fun CountryTile(
    countryMenuOpen: MutableState<Boolean>,
    countryCode: MutableState<String>,
) {
    val label = stringResource(R.string.contacts_country)
    // Shows the country name in the default locale, e.g. "DE" becomes "Germany" under English.
    val value = Locale("", countryCode.value).displayCountry
    SettingsTileRow(
        title = label,
        value = value,
        onClick = { countryMenuOpen.value = true },
        trailing = { SettingsChevron() },
    )
}
