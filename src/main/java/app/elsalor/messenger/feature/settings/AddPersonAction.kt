/*
 * Click handler that passes the person's id to the onAdd callback when invoked.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountPerson

internal class AddPersonAction(
    private val onAdd: (String) -> Unit,
    private val person: AccountPerson,
) : () -> Unit {
    override fun invoke() {
        onAdd(person.id)
    }
}
