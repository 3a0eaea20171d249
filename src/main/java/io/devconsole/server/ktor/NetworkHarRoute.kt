/*
 * Serves recorded network transactions as a HAR JSON export, but only to a caller with a valid
 * bearer session and only while the network category is enabled. Checks run in order:
 * authentication, then category, then transaction resolution. Each failed check ends the handler
 * after its response. Truncation headers are applied before the body is sent, and redaction is
 * passed into the HAR conversion.
 */
package io.devconsole.server.ktor

import io.devconsole.network.NetworkExport
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun networkHarRoute(
    routing: RoutingContext,
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    redaction: RedactionEngine,
    application: Application,
    metadata: ServerMetadata
) {
    // The Authorization header is handed over unparsed, and may be null. A null principal answers
    // 401 before the category or store is touched.
    val principal = bearerSession(sessionAuthority, routing.call.request.headers[HttpHeaders.Authorization])
    if (principal == null) {
        routing.call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "network")) {
        respondCategoryDisabled(routing.call, "network")
        return
    }
    // A null resolution returns at once and writes no response here.
    val resolution = resolveNetworkExportTransactions(routing.call, networkTransactions) ?: return
    // Headers must be set before respondText sends the body, so this step comes first.
    applyExportTruncationHeaders(routing.call, resolution)
    val har = NetworkExport.toHarTransactions(resolution.transactions, redaction)
    routing.call.respondText(har, ContentType.Application.Json)
}
