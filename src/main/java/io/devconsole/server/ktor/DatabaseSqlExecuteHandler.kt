/*
 * Handles a request to run SQL against a named database. Checks run in a fixed order: session,
 * Origin and CSRF header, the inspection category switch, the editable flag, then the SQL text.
 * Every failed check after the session is written to the audit log and answered with a JSON error
 * code. The result variant decides both the audit entry and the reply.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.DatabaseExecResult
import io.devconsole.server.api.DatabaseInspector
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoutingContext.handleDatabaseSqlExecute(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    databaseEditable: Boolean,
    databaseInspector: DatabaseInspector?,
    application: Application,
    metadata: ServerMetadata,
) {
    val name = call.parameters["name"].orEmpty()
    // The session is checked first because every audit entry below needs its id. A missing session
    // gets 401 and is not audited.
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!
        (call.request.headers[HttpHeaders.Origin] == expectedOrigin &&
            call.request.headers["X-DevConsole-CSRF"] == session.csrfToken)
    ) {
        commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name)
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    if (!application.categoryEnabled(metadata, "inspection")) {
        commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name); respondCategoryDisabled(call, "inspection"); return
    }
    if (!databaseEditable) {
        commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name)
        call.respondText("""{"code":"DATABASE_DISABLED"}""", status = HttpStatusCode.Forbidden)
        return
    }
    // The form body is read only after all header and flag checks pass.
    val form = call.receiveParameters()
    val sql = form["sql"].orEmpty()
    // Length counts UTF-16 chars, so 8192 passes and 8193 is rejected. Text of only spaces is
    // rejected as blank.
    if (databaseInspector == null || sql.isBlank() || sql.length > 8192) {
        commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name)
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    // The blocking call runs on the IO dispatcher. databaseEditable is always true here.
    when (val result = withContext(Dispatchers.IO) { databaseExecFetch(databaseInspector, name, sql, databaseEditable) }) {
        is DatabaseExecResult.Query -> {
            commandAuditLog.recordControlSuccess(session.id, "database.sql.execute", name, mapOf("kind" to "QUERY"))
            call.respondText(
                """{"kind":"QUERY",${jsonFields(result.result)}}""",
                ContentType.Application.Json,
            )
        }
        is DatabaseExecResult.Write -> {
            commandAuditLog.recordControlSuccess(session.id, "database.sql.execute", name, mapOf("kind" to "WRITE"))
            call.respondText(
                """{"kind":"WRITE","affectedRows":${result.affectedRows}}""",
                ContentType.Application.Json,
            )
        }
        // WriteBlocked is a single object, matched by equality.
        DatabaseExecResult.WriteBlocked -> {
            commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name)
            call.respondText("""{"code":"DATABASE_WRITE_BLOCKED"}""", status = HttpStatusCode.Forbidden)
        }
        is DatabaseExecResult.Failed -> {
            commandAuditLog.recordControlFailure(session.id, "database.sql.execute", name)
            // The message is escaped before being placed inside the JSON string.
            call.respondText(
                """{"code":"VALIDATION_FAILED","message":"${escapeJson(result.message)}"}""",
                status = HttpStatusCode.BadRequest,
            )
        }
    }
}
