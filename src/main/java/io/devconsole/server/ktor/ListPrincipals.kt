/*
 * Returns every principal as JSON to any caller with a valid bearer session, and 401 to callers
 * without one.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listPrincipals(sessionAuthority: SessionAuthority) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Each principal becomes one object, with string fields escaped and the expiry written as a
    // bare number; an empty list yields {"data":[]}.
    val body = sessionAuthority.principals().joinToString(",") { principal ->
        """{"id":"${escapeJson(principal.id)}","browserLabel":"${escapeJson(principal.browserLabel)}","sourceIp":"${escapeJson(principal.sourceIp)}","expiresAtEpochMs":${principal.expiresAtEpochMs}}"""
    }
    call.respondText("""{"data":[$body]}""", ContentType.Application.Json)
}
