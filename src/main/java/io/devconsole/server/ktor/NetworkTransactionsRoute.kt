/*
 * Returns one page of captured network transactions. The checks run in a fixed order: the bearer
 * session first, then whether the "network" category is enabled, then the query parameters. The
 * first check that fails ends the request with 401, a category-disabled response, or 400, and the
 * store is read only after all three pass.
 */
package io.devconsole.server.ktor

import io.devconsole.network.NetworkTransactionStore
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.networkTransactionsRoute(
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    application: Application,
    metadata: ServerMetadata
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // This runs after the auth check, so a caller without a session always gets 401, whatever the
    // category setting is.
    if (!categoryEnabled(application, metadata, "network")) {
        call.respondCategoryDisabled("network")
        return
    }
    val query = call.networkTransactionQuery()

    // A null query means the request's parameters could not be turned into a transaction query.
    if (query == null) {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }

    val page = networkTransactions.page(query)
    call.respondNetworkTransactionPage(page)
}
