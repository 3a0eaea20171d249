/*
 * Serves one captured network transaction as a curl command in plain text. Before doing so it
 * checks the bearer session and that the network category is enabled.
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

internal suspend fun RoutingContext.networkTransactionCurl(
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    redaction: RedactionEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    // Authentication is checked before the category, so a caller without a session gets 401 even
    // when network capture is disabled.
    if (sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "network")) {
        respondCategoryDisabled(call, "network")
        return
    }
    // A missing id path parameter is looked up as an empty string rather than rejected separately.
    val transaction = networkTransactions.find(call.parameters["id"].orEmpty())
    if (transaction == null) {
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        return
    }
    // NetworkExport.toCurl receives both the capture and the redaction engine, and its result goes
    // out as plain text, not JSON.
    call.respondText(NetworkExport.toCurl(transaction.capture, redaction), ContentType.Text.Plain)
}
