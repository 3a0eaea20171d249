/*
 * Handles a request to stop the caller's session: it resolves the bearer session, then requires a
 * same-host Origin and a matching CSRF header before answering 202. Each rejection after
 * authentication, and each success, is written to the audit log under "session.stop" with the
 * session id.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleSessionStop(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    // Only a plain http origin equal to the request's own Host header passes the Origin check, so
    // an https origin or a different port is rejected.
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    val csrfHeader = call.request.headers["X-DevConsole-CSRF"]
    // Checked first because there is no session id to audit without a session.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Origin and CSRF rejections are audited against the session; only a fully validated request
    // records success.
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin) {
        commandAuditLog.recordControlFailure(session.id, "session.stop", "server")
        call.respondText("""{"code":"ORIGIN_REJECTED"}""", status = HttpStatusCode.Forbidden)
        return
    }
    // A missing header is null here, so it is rejected unless the session's token is also null.
    if (csrfHeader != session.csrfToken) {
        commandAuditLog.recordControlFailure(session.id, "session.stop", "server")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    commandAuditLog.recordControlSuccess(session.id, "session.stop", "server")
    // Only this response is labelled JSON; the error bodies above are sent with respondText's
    // default content type.
    call.respondText(
        text = """{"status":"stop-requested"}""",
        contentType = ContentType.Application.Json,
        status = HttpStatusCode.Accepted,
    )
}
