/*
 * Serves the detail JSON of one network transaction looked up by id, after checking for a bearer
 * session and that the network category is enabled.
 */
package io.devconsole.server.ktor

import io.devconsole.network.NetworkTransactionStore
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun networkDetailRoute(
    routing: RoutingContext,
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    application: Application,
    metadata: ServerMetadata,
) = with(routing) {
    // When no session resolves from the Authorization header, the route responds 401 before any
    // category check or store lookup.
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        return@with call.respondText(
            """{"code":"AUTH_REQUIRED"}""",
            status = HttpStatusCode.Unauthorized,
        )
    }
    // This check runs after authentication, so only callers holding a session learn that the
    // category is disabled.
    if (!application.categoryEnabled(metadata, "network")) return@with call.respondCategoryDisabled("network")
    // A missing id parameter is passed to find as an empty string rather than rejected here.
    val transactionId = call.parameters["id"].orEmpty()
    val transaction = networkTransactions.find(transactionId)
        ?: return@with call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    call.respondText(transaction.detailJson(), ContentType.Application.Json)
}
