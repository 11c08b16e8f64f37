/*
 * Wraps a per-file content-type function as a lookup by index into the given list of files.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AccountFile

class AccountFileContentType(
    private val contentType: (AccountFile) -> Any?,
    private val items: List<AccountFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
