/*
 * Handles a request to create a file under a named root, and records each outcome in the command
 * audit log once a session is established. It resolves the control session first, then checks that
 * the "inspection" category is enabled, and only after that reads the form body. The path, content
 * size and inspector are validated before anything is written. The file is written off the request
 * coroutine, and a false result from the inspector becomes a 409 response.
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

internal class FilesCreateHandler(
    private val sessionAuthority: SessionAuthority?,
    private val commandAuditLog: RedactingCommandAuditLog?,
    private val filesEditable: Boolean,
    private val fileInspector: FileInspector?,
    private val application: Application,
    private val metadata: ServerMetadata,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing [root] parameter becomes an empty string.
        val root = call.parameters["root"] ?: ""
        // A null session ends the handler with no response of its own, so filesControlSession
        // decides what the client receives in that case.
        val session = filesControlSession(
            call, sessionAuthority, commandAuditLog, filesEditable, "files.create", root,
        ) ?: return
        // This check comes after the session lookup, so the failure can be logged under the
        // session id.
        if (!categoryEnabled(application, metadata, "inspection")) {
            recordControlFailure(commandAuditLog, session.id, "files.create", root)
            respondCategoryDisabled(call, "inspection")
            return
        }
        // The request body is read as a form (path + content).
        val parameters = call.receiveParameters()
        val relativePath = parameters["path"] ?: ""
        val content = parameters["content"] ?: ""
        // For root "docs", a blank path gives "docs:/" and "a.txt" gives "docs:a.txt".
        val target = root + ":" + (relativePath.ifBlank { "/" }) // audit target, without the content
        // The 262144 limit counts UTF-16 characters, not encoded bytes.
        if (relativePath.isBlank() || content.length > 256 * 1024 || fileInspector == null) {
            recordControlFailure(commandAuditLog, session.id, "files.create", target)
            call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
            return
        }
        // The inspector call may block on disk access, so it runs on the IO dispatcher.
        val created = withContext(Dispatchers.IO) {
            fileInspector.create(root, relativePath, content)
        }
        if (created) {
            recordControlSuccess(commandAuditLog, session.id, "files.create", root + ":" + relativePath)
            call.respondText("""{"status":"created"}""", ContentType.Application.Json)
        } else {
            recordControlFailure(commandAuditLog, session.id, "files.create", root + ":" + relativePath)
            call.respondText("""{"code":"CONFLICT"}""", status = HttpStatusCode.Conflict)
        }
    }
}
