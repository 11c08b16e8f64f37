/*
 * Fills a person tile's column with a PersonRow for the person. The row's trailing actions come
 * from a PersonRowActions built from the same scope, callbacks and shared states.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.AccountPerson
import kotlinx.coroutines.CoroutineScope

internal class PersonTileContent(
    private val person: AccountPerson,
    private val scope: CoroutineScope,
    private val openChat: suspend (AccountPerson) -> Unit,
    private val opening: MutableState<Boolean>,
    private val actionError: MutableState<Boolean>,
    private val state: AccountSettingsUiState,
    private val confirmation: MutableState<AccountPerson?>,
) {
    @Composable
    fun ColumnScope.Content() {
        PersonRow(person = person) {
            // PersonRowActions.Content is a RowScope extension. with(...) supplies its receiver,
            // so PersonRow's content lambda must run in a RowScope.
            with(PersonRowActions(scope, openChat, person, opening, actionError, state, confirmation)) {
                Content()
            }
        }
    }
}
