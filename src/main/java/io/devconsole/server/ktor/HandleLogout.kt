/*
 * Ends the caller's own session. The bearer session is resolved first, and a missing one gets 401.
 * A mismatched Origin or CSRF header gets 403. Otherwise the session is revoked, the stream cookie
 * cleared and 204 returned.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleLogout(sessionAuthority: SessionAuthority) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    when {
        session == null -> call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        // This branch runs only after the null branch fails, so session is non-null here; the
        // header must equal that session's own CSRF token.
        call.request.headers[HttpHeaders.Origin] != expectedOrigin || 
            call.request.headers["X-DevConsole-CSRF"] != session.csrfToken -> 
            call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        else -> {
            sessionAuthority.revokeIfPresent(session.id)
            clearStreamSessionCookie(call)
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }
}
