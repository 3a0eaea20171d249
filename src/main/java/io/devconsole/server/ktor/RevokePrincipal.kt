/*
 * Revokes the principal named by the path id, guarded by bearer auth plus Origin and CSRF checks.
 * After authentication, both rejections and successes go to the audit log under the caller's
 * session id.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.revokePrincipal(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    // A missing id becomes "", and audit entries then name the target "principal".
    val targetPrincipalId = call.parameters["id"].orEmpty()
    when {
        // No audit entry here, since there is no session id to attribute it to.
        session == null -> call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        call.request.headers[HttpHeaders.Origin] != expectedOrigin || 
            call.request.headers["X-DevConsole-CSRF"] != session.csrfToken -> {
            recordControlFailure(commandAuditLog, session.id, "session.revoke", targetPrincipalId.ifBlank { "principal" })
            call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        }
        // The revoke itself is the existence check: false means nothing was revoked, which is
        // logged and answered with 404.
        !sessionAuthority.revokeIfPresent(targetPrincipalId) -> {
            recordControlFailure(commandAuditLog, session.id, "session.revoke", targetPrincipalId.ifBlank { "principal" })
            call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        }
        else -> {
            commandAuditLog.recordControlSuccess(session.id, "session.revoke", targetPrincipalId)
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }
}
