/*
 * Declares the remote side of address book syncing: reading a full snapshot and sending batched
 * operations.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.AddressResult
import app.elsalor.messenger.core.common.model.AddressSnapshot
import org.json.JSONException

interface AddressBookRemote {
    @Throws(JSONException::class) suspend fun snapshot(): AddressSnapshot
    /**
     * Takes a list of operations in one call and returns a list of AddressResult values.
     */
    @Throws(JSONException::class) suspend fun apply(operations: List<AddressOperation>): List<AddressResult>
}
