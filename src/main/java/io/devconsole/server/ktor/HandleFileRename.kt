/*
 * Handles a file rename request for one root. It first authorizes a control session, then requires
 * the inspection category, then reads `path` and `newPath` from the form body and renames through
 * the file inspector on the IO dispatcher. Every rejected or failed attempt is recorded as a
 * control failure before the response is sent. A success is recorded with both the old and new
 * paths.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoutingContext.handleFileRename(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    filesEditable: Boolean,
    fileInspector: FileInspector?,
    application: Application,
    metadata: ServerMetadata
) {
    // A missing root becomes an empty string and is still used as the audit target.
    val root = call.parameters["root"].orEmpty()
    // When this returns null, the handler stops here without sending any response of its own.
    val session = filesControlSession(
        call = call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        filesEditable = filesEditable,
        commandId = "files.rename",
        targetId = root
    ) ?: return
    // Checked before the form body is read, so this failure is logged against the root only.
    if (!application.categoryEnabled(metadata, "inspection")) {
        recordControlFailure(commandAuditLog, session.id, "files.rename", root)
        call.respondCategoryDisabled("inspection")
        return
    }
    val form = call.receiveParameters()
    val path = form["path"].orEmpty()
    val newPath = form["newPath"].orEmpty()
    // If root is "ws", a blank path gives "ws:/" and path "a.txt" gives "ws:a.txt".
    val targetId = "$root:${path.ifBlank { "/" }}"
    // A missing inspector gets the same 400 validation response as a blank field.
    if (path.isBlank() || newPath.isBlank() || fileInspector == null) {
        recordControlFailure(commandAuditLog, session.id, "files.rename", targetId)
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    val renamed = withContext(Dispatchers.IO) {
        fileInspector.rename(root, path, newPath)
    }
    if (renamed) {
        recordControlSuccess(commandAuditLog, session.id, "files.rename", "$root:$path->$newPath")
        call.respondText("""{"status":"renamed"}""", ContentType.Application.Json)
    } else {
        // A false result is answered with 409, and the audit target leaves out newPath.
        recordControlFailure(commandAuditLog, session.id, "files.rename", "$root:$path")
        call.respondText("""{"code":"CONFLICT"}""", status = HttpStatusCode.Conflict)
    }
}
