/*
 * Serves recorded network transactions as a Postman JSON export. It follows the same checks as the
 * HAR route: bearer session, then network category enabled, then transaction resolution. Each
 * failure ends the handler early. Truncation headers are set before the body, and the redaction
 * engine is given to the Postman conversion.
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

internal suspend fun networkPostmanRoute(
    routing: RoutingContext,
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    redaction: RedactionEngine,
    application: Application,
    metadata: ServerMetadata
) {
    // A missing or unknown Authorization value yields a null principal and a plain 401 JSON code.
    val principal = bearerSession(sessionAuthority, routing.call.request.headers[HttpHeaders.Authorization])
    if (principal == null) {
        routing.call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "network")) {
        respondCategoryDisabled(routing.call, "network")
        return
    }
    // The elvis return exits without writing a response in this function.
    val resolution = resolveNetworkExportTransactions(routing.call, networkTransactions) ?: return
    applyExportTruncationHeaders(routing.call, resolution)
    // The redaction engine goes in with the transactions, so redaction happens during conversion
    // and not afterwards.
    val postman = NetworkExport.toPostman(resolution.transactions, redaction)
    routing.call.respondText(postman, ContentType.Application.Json)
}
