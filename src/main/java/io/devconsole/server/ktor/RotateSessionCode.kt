/*
 * Issues a new session code for an authenticated caller. The bearer session is checked first, then
 * Origin and the CSRF header. A CSRF mismatch is audited as a failed "session.code.rotate" before
 * the 403, and a successful rotation is audited before the new code is returned as JSON.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.Endpoint
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.rotateSessionCode(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    boundEndpoint: () -> Endpoint?,
    sessionCodeAuthority: SessionCodeAuthority,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    // No audit entry is written here, because the audit calls need a session id and none exists
    // yet.
    if (session == null) {
        call.respondText(
            text = """{"code":"AUTH_REQUIRED"}""",
            status = HttpStatusCode.Unauthorized,
        )
        return
    }
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin ||
        call.request.headers["X-DevConsole-CSRF"] != session.csrfToken
    ) {
        recordControlFailure(
            commandAuditLog,
            session.id,
            "session.code.rotate",
            "session-code",
        )
        call.respondText(
            text = """{"code":"CSRF_INVALID"}""",
            status = HttpStatusCode.Forbidden,
        )
        return
    }
    // If an endpoint is bound, the code is issued for it; when boundEndpoint returns null, the
    // no-argument issueCode is used instead.
    val rotated = boundEndpoint()
        ?.let(sessionCodeAuthority::issueCode)
        ?: sessionCodeAuthority.issueCode()
    recordControlSuccess(
        commandAuditLog,
        session.id,
        "session.code.rotate",
        "session-code",
    )
    call.respondText(
        text = rotated.json(),
        contentType = ContentType.Application.Json,
    )
}
