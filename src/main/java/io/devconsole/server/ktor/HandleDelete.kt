/*
 * Handles a file delete request. It builds an audit target from the root route parameter and the
 * path query, gates the call through filesControlSession, then checks that the inspection category
 * is enabled before deleting on the IO dispatcher. Every outcome after the session check is
 * written to the command audit log as either a success or a failure.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoutingContext.handleDelete(sessionAuthority: SessionAuthority, commandAuditLog: RedactingCommandAuditLog, filesEditable: Boolean, fileInspector: FileInspector?, application: Application, metadata: ServerMetadata) {
    val root = call.parameters["root"].orEmpty()
    val path = call.request.queryParameters["path"].orEmpty()
    // A blank path shows as "/" in the audit target, so root "a" with no path gives "a:/".
    val target = "$root:${path.ifBlank { "/" }}"
    val session = filesControlSession(call, sessionAuthority, commandAuditLog, filesEditable, "files.delete", target) ?: return
    val deleted = if (categoryEnabled(application, metadata, "inspection")) {
        // A blank path or a null inspector counts as not deleted and skips the delete call,
        // because comparing with true turns null into false.
        path.isNotBlank() && fileInspector?.let { withContext(Dispatchers.IO) { it.delete(root, path) } } == true
    } else { recordControlFailure(commandAuditLog, session.id, "files.delete", target); return respondCategoryDisabled(call, "inspection") }
    if (deleted) {
        recordControlSuccess(commandAuditLog, session.id, "files.delete", "$root:$path")
        call.respondText("""{"status":"deleted"}""", ContentType.Application.Json)
    } else {
        recordControlFailure(commandAuditLog, session.id, "files.delete", target)
        // A failed delete, a blank path and a missing inspector all end up in this 404 branch.
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    }
}
