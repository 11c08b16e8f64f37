/*
 * Maps an index to the key of the person at that position; an index outside the list throws.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountPerson

class AccountPrivacyItemKeyAt(
    private val key: (AccountPerson) -> Any,
    private val items: List<AccountPerson>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
