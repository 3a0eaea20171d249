/*
 * Handles a form request that replaces a file's content under a named root. The session and
 * permission check runs first, then the "inspection" category check, then validation of the form
 * fields. The write runs on the IO dispatcher. Every outcome after a session is obtained is
 * written to the audit log as a failure or a success for "files.replace", and then a small JSON
 * body is sent.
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

internal suspend fun RoutingContext.replaceFileRoute(
  sessionAuthority: SessionAuthority,
  commandAuditLog: RedactingCommandAuditLog,
  filesEditable: Boolean,
  fileInspector: FileInspector?,
  application: Application,
  metadata: ServerMetadata,
) {
  val root = call.parameters["root"].orEmpty()
  // A null session ends the handler here without further response or audit from this function.
  val session = call.filesControlSession(
    sessionAuthority,
    commandAuditLog,
    filesEditable,
    "files.replace",
    root,
  ) ?: return
  // The audit target here is the root alone, because the form has not been read yet.
  if (!categoryEnabled(application, metadata, "inspection")) {
    commandAuditLog.recordControlFailure(session.id, "files.replace", root)
    call.respondCategoryDisabled("inspection")
    return
  }

  val parameters = call.receiveParameters()
  val relative = parameters["path"].orEmpty()
  val content = parameters["content"].orEmpty()
  // The validation failure records a blank path as "/", e.g. root "logs" with an empty path gives
  // "logs:/".
  val target = "$root:${relative.ifBlank { "/" }}"
  // Replacement text is limited to 262144 characters.
  if (relative.isBlank() || content.length > 262144 || fileInspector == null) {
    commandAuditLog.recordControlFailure(session.id, "files.replace", target)
    call.respondText(
      """{"code":"VALIDATION_FAILED"}""",
      status = HttpStatusCode.BadRequest,
    )
    return
  }

  // The blocking file write runs on the IO dispatcher, off the request coroutine's dispatcher.
  val replaced = withContext(Dispatchers.IO) {
    replaceFileContent(fileInspector = fileInspector, root = root, relativePath = relative, content = content)
  }
  // False is answered as 404, with the path audited as sent.
  if (!replaced) {
    commandAuditLog.recordControlFailure(session.id, "files.replace", "$root:$relative")
    call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    return
  }
  // The success is audited before the response is written.
  commandAuditLog.recordControlSuccess(session.id, "files.replace", "$root:$relative")
  call.respondText("""{"status":"updated"}""", ContentType.Application.Json)
}
