/*
 * Reports whether the mock engine is enabled, such as {"enabled":true}, to a caller with a valid
 * bearer session, provided the "mocks" category is enabled. Unlike the disable route, it changes
 * nothing, so it has no Origin or CSRF check and writes no audit entries.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.mockStatusRoute(
    sessionAuthority: SessionAuthority,
    mockEngine: MockEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "mocks")) {
        respondCategoryDisabled(call, "mocks")
        return
    }
    // The engine state is written straight into the JSON body, with no quotes around it.
    call.respondText("""{"enabled":${mockEngine.isEnabled()}}""", ContentType.Application.Json)
}
