/*
 * Holds one page of account files plus whether another page follows.
 */
package app.elsalor.messenger.core.common.model

data class AccountFilePage(
    val items: List<AccountFile>,
    val hasMore: Boolean,
)
