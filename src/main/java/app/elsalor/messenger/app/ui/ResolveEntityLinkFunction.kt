/*
 * Presents HttpAccountRemoteDataSource.resolveEntityLink as a suspend function value turning a
 * link string into the JSONObject it returns.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource

import org.json.JSONObject

internal class ResolveEntityLinkFunction(
    private val dataSource: HttpAccountRemoteDataSource,
) : suspend (String) -> JSONObject {
    override suspend fun invoke(link: String): JSONObject = dataSource.resolveEntityLink(link)
}
