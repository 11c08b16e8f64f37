/*
 * Phone contact cards, each paired with a string, plus an error count.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.ContactCard

data class PhoneContactBatch(val cards: List<Pair<String, ContactCard>>, val errors: Int = 0)
