/*
 * Serves an attachment download to a caller with a bearer session, answering 401 when no session
 * resolves. Otherwise it reads the bytes for the route's id and sends them as an octet stream, or
 * sends a 404 JSON code if nothing is returned. Both outcomes are written to the command audit log
 * as "attachments.download" before the response goes out.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.StoredAttachment
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun RoutingContext.downloadAttachment(
    sessionAuthority: SessionAuthority,
    attachmentReader: suspend (String) -> ByteArray?,
    commandAuditLog: RedactingCommandAuditLog,
    attachmentMetadataReader: suspend (String) -> StoredAttachment?,
) {
    // A missing id parameter becomes an empty string, which takes the not-found path without
    // calling the reader.
    val id = call.parameters["id"].orEmpty()
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // A failing reader is treated as a missing attachment; cancellation still propagates.
    val bytes = if (id.isBlank()) {
        null
    } else {
        try {
            attachmentReader(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        }
    }
    if (bytes != null) {
        recordControlSuccess(
            commandAuditLog,
            session.id,
            "attachments.download",
            id,
            mapOf("bytes" to bytes.size.toString()),
        )
        // Headers are appended before respondBytes because they go out with that response; the
        // filename is the sanitized id.
        call.response.headers.append(
            HttpHeaders.ContentDisposition,
            "attachment; filename=\"${sanitizeFilenameForHeader(id)}\"",
        )
        // Metadata is optional; a failing lookup only omits the applicability header.
        val applicability = try {
            attachmentMetadataReader(id)?.redactionApplicability
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        }
        applicability?.let { applicability ->
            call.response.headers.append("X-DevConsole-Redaction-Applicability", applicability.name)
        }
        call.respondBytes(bytes, ContentType.Application.OctetStream)
    } else {
        // A blank id is logged under the target "attachment", so the audit entry never has an
        // empty target.
        recordControlFailure(commandAuditLog, session.id, "attachments.download", id.ifBlank { "attachment" })
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    }
}
