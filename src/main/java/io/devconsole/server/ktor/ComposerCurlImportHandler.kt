/*
 * Turns a curl command sent as the request body into a composer request and returns its redacted
 * metadata. The caller needs a bearer session and must pass an origin and CSRF check. A failed
 * check or an unparsable command is recorded as a composer.import failure in the command audit
 * log. A successful import is recorded with its method and URL.
 */
package io.devconsole.server.ktor

import io.devconsole.composer.ComposerCurlImporter
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.importComposerCurl(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    redaction: RedactionEngine
) {
    val session = sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    // The request must come from the console's own origin and carry the session's CSRF token
    val csrfValid = session != null &&
        call.request.headers[HttpHeaders.Origin] == expectedOrigin &&
        call.request.headers["X-DevConsole-CSRF"] == session.csrfToken
    // The session is checked before CSRF, so an unauthenticated call gets 401 and writes no audit
    // entry, since there is no session id to record.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!csrfValid) {
        recordControlFailure(commandAuditLog, session.id, "composer.import", "curl")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    val command = call.receiveText()
    // Every importer failure becomes null here, so any command that cannot be parsed gets the same
    // VALIDATION_FAILED response.
    val request = ComposerCurlImporter.import(command).getOrNull()
    if (request == null) {
        recordControlFailure(commandAuditLog, session.id, "composer.import", "curl")
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    recordControlSuccess(commandAuditLog, session.id, "composer.import", request.method, mapOf("url" to request.url))
    call.respondText(request.toRedactedMetadata(redaction), ContentType.Application.Json)
}
