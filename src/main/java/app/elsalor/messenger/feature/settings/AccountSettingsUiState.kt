package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicy

/** Account policy, contacts and blocked list, each with loading and error flags. */
data class AccountSettingsUiState(
    val policy: AccountPolicy? = null,
    val policyLoading: Boolean = false,
    val policyError: Boolean = false,
    val contacts: List<AccountPerson>? = null,
    val contactsLoading: Boolean = false,
    val contactsError: Boolean = false,
    val blocked: List<AccountPerson>? = null,
    val blockedLoading: Boolean = false,
    val blockedError: Boolean = false,
)
