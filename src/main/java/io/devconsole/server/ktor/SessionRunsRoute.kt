/*
 * Lists stored sessions for an authenticated caller as a JSON data array, calling the supplied
 * suspend provider only after the bearer check passes.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.StoredSession
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Lists stored sessions, most recently started first.
 */
internal suspend fun RoutingContext.respondSessionRuns(
    sessionAuthority: SessionAuthority,
    sessionsProvider: suspend () -> List<StoredSession>,
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Runs that share a startedAtMs are ordered by descending id, so equal start times still
    // produce a deterministic list.
    val runs = sessionsProvider()
        .sortedWith(compareByDescending<StoredSession> { it.startedAtMs }.thenByDescending { it.id })
    call.respondText(
        text = """{"data":[${runs.joinToString(",") { it.json() }}]}""",
        contentType = ContentType.Application.Json,
    )
}
