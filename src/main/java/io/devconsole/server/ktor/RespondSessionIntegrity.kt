/*
 * Returns the session integrity snapshot as JSON when the Authorization header resolves to a
 * bearer session, and a 401 AUTH_REQUIRED body otherwise.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSessionIntegrity(
    sessionAuthority: SessionAuthority,
    mockEngine: MockEngine,
    featureFlags: SessionFeatureFlags,
    commandAuditLog: RedactingCommandAuditLog,
) {
    // As a read-only route it skips the mutation check that the reset route applies and makes no
    // audit call of its own.
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    call.respondText(
        sessionIntegrityJson(mockEngine, featureFlags, commandAuditLog),
        ContentType.Application.Json
    )
}
