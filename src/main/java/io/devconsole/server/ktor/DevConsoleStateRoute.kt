/*
 * Answers the state endpoint with the push route's guard order, session then the "state" category,
 * and lists every provider id with its mutators under "data".
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.StateRegistry
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun stateRoute(
    sessionAuthority: SessionAuthority,
    stateRegistry: StateRegistry,
    application: Application,
    metadata: ServerMetadata,
    context: RoutingContext,
) {
    if (bearerSession(sessionAuthority, context.call.request.headers[HttpHeaders.Authorization]) == null) {
        context.call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!application.categoryEnabled(metadata, "state")) {
        respondCategoryDisabled(context.call, "state")
        return
    }
    // Ids are escaped before being quoted, while the mutators' json() output goes in as is; ids
    // "a" and "b" give two objects joined by one comma, and no ids give {"data":[]}.
    val providers = stateRegistry.providerIds().joinToString(",") { id ->
        """{"id":"${id.escapeJson()}","mutators":${stateRegistry.mutators(id).json()}}"""
    }
    context.call.respondText(
        """{"data":[$providers]}""",
        ContentType.Application.Json,
    )
}
