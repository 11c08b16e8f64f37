/*
 * Content-type function for public chat search results that returns null for every result it
 * receives.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.PublicChatSearchResult

@Suppress("KotlinConstantConditions")
class PublicChatSearchContentType : (PublicChatSearchResult) -> Nothing? {
    override fun invoke(item: PublicChatSearchResult): Nothing? = null
}
