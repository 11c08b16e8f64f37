package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField

@Composable
private fun clearButton(state: MutableState<AddressEntry?>) {
    // Clearing only sets the selection to null. The entry itself stays untouched.
    TextButton({
        setSelectedEntry(state, null)
    }) { Text(text = "✖") }
}

@Composable
private fun nameField(state: MutableState<String>) {
    val text = peopleQuery(state)
    // Input is cut to its first 200 characters. A pasted 250-character text keeps only the first
    // 200.
    ElsalorOutlinedTextField(
        value = text,
        onValueChange = { setNameQuery(state, it.take(200)) },
        singleLine = false,
    )
}

@Composable
fun AddressPersonRow(
    name: String,
    detail: String,
    onClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit,
) {
    SettingsTileCard {
        // Click handling is added only when onClick is given, so rows without it show no ripple
        // and ignore taps. It comes before padding, so the padded area is part of the tap target
        // too.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min=80.dp).then(if (onClick!=null) Modifier.clickable(onClick=onClick) else Modifier).padding(start=16.dp, top=12.dp, end=8.dp, bottom=12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ElsalorAvatar(name = name, size = ElsalorAvatarSize.Small)
            // weight(1f) gives the text column all width left after the avatar and actions. Long
            // names ellipsize after two lines instead of pushing the actions off screen.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Text(detail, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            actions()
        }
    }
}

fun setNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddressInput(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditAddressInput(state: MutableState<String>, value: String) {
    state.value = value
}

fun setImportReport(state: MutableState<ContactImportReport?>, report: ContactImportReport?) {
    state.value = report
}

/**
 * intValue stores the primitive without boxing.
 */
private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setMatchedPeople(state: MutableState<List<AccountPerson>>, people: List<AccountPerson>) {
    state.value = people
}

fun setEditedEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}

fun setSelectedEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}

fun setNameQuery(state: MutableState<String>, value: String) {
    state.value = value
}
