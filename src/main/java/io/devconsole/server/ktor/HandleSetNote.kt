package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelineAnnotations
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlin.reflect.typeOf
import kotlin.text.Charsets

internal suspend fun RoutingContext.handleSetNote(
    sessionAuthority: SessionAuthority,
    timeline: Timeline,
    annotations: TimelineAnnotations,
) {
    val call = call
    val eventId =
        call.parameters["id"] ?: ""
    // An unknown event id gets 404 even when the caller is also unauthorized; 403 is returned only
    // for existing events.
    if (!call.isReadMutationAuthorized(sessionAuthority) || !timeline.contains(eventId)) {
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
    val contentCharset =
        try {
            // A Content-Type without a charset parameter is decoded as UTF-8.
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (cause: BadContentTypeFormatException) {
            // A malformed Content-Type header becomes a 400 response instead of an unhandled
            // error.
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
        }
    val channel = call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    // The whole body is buffered before decoding, so the note text is decoded in one piece.
    val noteText = channel.readRemaining().readText(contentCharset)
    // Any exception thrown by setNote is reported to the client as VALIDATION_FAILED with status
    // 400.
    val setResult = runCatching { annotations.setNote(eventId, noteText) }
    if (setResult.isSuccess) {
        call.respondText("""{"status":"note-updated"}""", ContentType.Application.Json)
    } else {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
    }
}
