/*
 * Handles a request that replaces the note on one timeline event. Unauthorized requests and
 * unknown event ids get a JSON error code. Otherwise the request body is stored as the note, and
 * the response says whether the annotation store accepted it.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelineAnnotations
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleSetNote(
    sessionAuthority: SessionAuthority,
    timeline: Timeline,
    annotations: TimelineAnnotations,
) {
    // A missing id parameter is not rejected here; it goes through the same timeline lookup as any
    // other id.
    val eventId =
        call.parameters["id"] ?: ""
    if (!call.isReadMutationAuthorized(sessionAuthority) || !timeline.contains(eventId)) {
        // An unknown event gives 404 NOT_FOUND even if authorization also failed, so a known event
        // reaching this branch must have failed authorization and gets 403 CSRF_INVALID.
        val code =
            if (timeline.contains(eventId)) {
                "CSRF_INVALID"
            } else {
                "NOT_FOUND"
            }
        val status =
            if (timeline.contains(eventId)) {
                HttpStatusCode.Forbidden
            } else {
                HttpStatusCode.NotFound
            }
        call.respondText(
            text = """{"code":"$code"}""",
            status = status,
        )
        return
    }
    // A Content-Type without a charset parameter is decoded as UTF-8; a malformed Content-Type
    // header becomes a 400 response instead of an unhandled error.
    val noteText = call.receiveText()
    // Any exception thrown by setNote is caught and reported as 400 VALIDATION_FAILED.
    val setResult = runCatching { annotations.setNote(eventId, noteText) }
    if (setResult.isSuccess) {
        call.respondText("""{"status":"note-updated"}""", ContentType.Application.Json)
    } else {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
    }
}
