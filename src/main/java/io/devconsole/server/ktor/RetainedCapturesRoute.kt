/*
 * Lists retained capture events as JSON for an authenticated caller. Callers can filter by session
 * id and by one or more plugin ids, and can set a row limit. Each event is rendered with help from
 * the supplied attachment-metadata reader, and the response echoes the limit that was applied.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredAttachment
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.retainedCapturesRoute(
    sessionAuthority: SessionAuthority,
    retainedCaptures: RetainedCaptureQuery?,
    attachmentMetadataReader: suspend (String) -> StoredAttachment?
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    val requestedSessionId = call.request.queryParameters["sessionId"]?.takeIf { it.isNotBlank() }
    val rawLimit = call.request.queryParameters["limit"]
    // A missing limit becomes 200. An unparseable limit also falls back to 200 here, but the check
    // below rejects it.
    val limit = rawLimit?.toIntOrNull() ?: 200
    val pluginIds = call.request.queryParameters.getAll("pluginId")
        ?.filter(String::isNotBlank)
        ?.toSet()
        .orEmpty()
    // Returns 400 for a session id over 256 characters, a non-integer limit, or a limit outside
    // 1..500. For example, limit=0 or limit=abc fails, while an absent limit passes as 200.
    if (requestedSessionId?.length?.let { it > 256 } == true || rawLimit != null && rawLimit.toIntOrNull() == null || limit !in 1..500) {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    // If there is no capture store, the response is an empty data array rather than an error.
    val events = retainedCaptures?.events(requestedSessionId, limit, pluginIds).orEmpty()
    // Each event becomes one JSON object, and the objects are joined with commas inside the array
    // brackets below.
    val rows = events.map { retainedJson(it, attachmentMetadataReader) }.joinToString(",")
    call.respondText("""{"data":[$rows],"limit":$limit}""", ContentType.Application.Json)
}
