/*
 * Resets a session's debug state: after a bearer session resolves and the mutation check passes,
 * mocks are disabled, session rules cleared and feature flags reset, and only then is success
 * audited.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.resetSessionIntegrity(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mockEngine: MockEngine,
    featureFlags: SessionFeatureFlags,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // A failed check is audited under the session id before the 403, whereas a missing session
    // gets a 401 with no audit entry.
    if (!isReadMutationAuthorized(call, sessionAuthority)) {
        recordControlFailure(commandAuditLog, session.id, "session.integrity.reset", "session")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    mockEngine.setEnabled(false)
    mockEngine.clearSessionRules()
    featureFlags.reset()
    recordControlSuccess(commandAuditLog, session.id, "session.integrity.reset", "session")
    // The snapshot is built after the reset, so the response shows the cleared state.
    call.respondText(
        sessionIntegrityJson(mockEngine, featureFlags, commandAuditLog),
        ContentType.Application.Json
    )
}
