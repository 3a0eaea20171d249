/*
 * Returns a JSON snapshot of one state entry, chosen by the id path parameter, together with its
 * mutators. Checks run in a fixed order: bearer session (401), then the "state" category switch
 * for this application and metadata, then whether the registry has a snapshot (404).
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

internal suspend fun RoutingContext.respondState(
    sessionAuthority: SessionAuthority,
    stateRegistry: StateRegistry,
    application: Application,
    metadata: ServerMetadata,
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!application.categoryEnabled(metadata, "state")) {
        call.respondCategoryDisabled("state")
        return
    }

    // A missing id becomes an empty string and is looked up like any other id; a null snapshot
    // then gives NOT_FOUND.
    val id = call.parameters["id"].orEmpty()
    val snapshot = stateRegistry.snapshot(id)
    if (snapshot == null) {
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        return
    }

    // The id is escaped because it comes from the request path; values and mutators are serialized
    // by json.
    call.respondText(
        """{"id":"${escapeJson(id)}","values":${json(snapshot)},"mutators":${json(stateRegistry.mutators(id))}}""",
        ContentType.Application.Json,
    )
}
