/*
 * Reports how long the caller's bearer session stays valid, resolving the Authorization header
 * through bearerSession before answering.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSessionInfo(
    sessionAuthority: SessionAuthority,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    // Requests whose header yields no session stop here with 401, before any session field is
    // read.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    call.respondText(
        text = """{"expiresAtEpochMs":${session.expiresAtEpochMs}}""",
        contentType = ContentType.Application.Json
    )
}
