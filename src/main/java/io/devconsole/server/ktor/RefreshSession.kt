/*
 * Handles a session refresh: it resolves the caller's session from the Authorization header and
 * requires matching Origin and CSRF headers. It then asks the session authority for a new token.
 * On success it sets the stream session cookie and returns the new access token, CSRF token and
 * expiry as JSON. Each failure returns early with a JSON error code.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.refreshSession(sessionAuthority: SessionAuthority) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    if (session == null) {
        call.respondText(
            text = """{"code":"AUTH_REQUIRED"}""",
            status = HttpStatusCode.Unauthorized,
        )
        return
    }
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin ||
        call.request.headers["X-DevConsole-CSRF"] != session.csrfToken
    ) {
        call.respondText(
            text = """{"code":"CSRF_INVALID"}""",
            status = HttpStatusCode.Forbidden,
        )
        return
    }
    // A leading "Bearer " is stripped before refreshing; without that prefix, the whole header
    // value is passed on.
    val token = call.request.headers[HttpHeaders.Authorization].orEmpty().removePrefix("Bearer ")
    val refreshed = sessionAuthority.refresh(token)
    if (refreshed == null) {
        call.respondText(
            text = """{"code":"AUTH_REQUIRED"}""",
            status = HttpStatusCode.Unauthorized,
        )
        return
    }
    setStreamSessionCookie(call, refreshed.token)
    call.respondText(
        text = """{"accessToken":"${refreshed.token}","csrfToken":"${refreshed.csrfToken}","expiresAtEpochMs":${refreshed.expiresAtEpochMs}}""",
        contentType = ContentType.Application.Json,
    )
}
