/*
 * Returns the pairs of mocks that the engine reports as conflicting, as a JSON list of id pairs. A
 * bearer session check and a mocks category check come first.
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

internal suspend fun RoutingContext.respondMockConflicts(
    sessionAuthority: SessionAuthority,
    mockEngine: MockEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    val authHeader = call.request.headers[HttpHeaders.Authorization]
    // When bearerSession yields null, the handler answers 401 and returns before the category or
    // the engine is touched.
    bearerSession(sessionAuthority, authHeader)
        ?: run {
            call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
            return
        }
    if (!categoryEnabled(application, metadata, "mocks")) {
        respondCategoryDisabled(call, "mocks")
        return
    }
    // Each pair becomes one object, so pairs (a,b) and (c,d) give
    // {"data":[{"first":"a","second":"b"},{"first":"c","second":"d"}]}, and no conflicts give
    // {"data":[]}.
    val data =
        mockEngine.conflicts().joinToString(",") { (first, second) ->
            """{"first":"${escapeJson(first.id)}","second":"${escapeJson(second.id)}"}"""
        }
    call.respondText("""{"data":[$data]}""", ContentType.Application.Json)
}
