/*
 * Deletes one key from a named preferences file and reports the result as JSON. A control session
 * comes first from preferencesControlSession, then the inspection category is checked, then
 * removal is attempted. After a session exists, each outcome is written to the audit log as a
 * success or a failure. In the audit target, a blank key is shown as the placeholder "key".
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.PreferencesInspector
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.removePreferenceEntry(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    preferencesEditable: Boolean,
    preferencesInspector: PreferencesInspector?,
    application: Application,
    metadata: ServerMetadata,
) {
    val fileName = call.parameters["file"].orEmpty()
    val keyName = call.request.queryParameters["key"].orEmpty()
    val session = preferencesControlSession(
        call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        preferencesEditable = preferencesEditable,
        commandName = "preferences.entry.remove",
        target = "$fileName:${keyName.ifBlank { "key" }}",
    ) ?: return
    if (!application.categoryEnabled(metadata, "inspection")) {
        commandAuditLog.recordControlFailure(session.id, "preferences.entry.remove", "$fileName:${keyName.ifBlank { "key" }}")
        call.respondCategoryDisabled("inspection")
        return
    }

    // A blank key short-circuits before the inspector is called, and a missing inspector or a
    // false result also count as not removed; for example, key "" gives false and a 404.
    val removed = keyName.isNotBlank() && preferencesInspector?.remove(fileName, keyName) == true
    if (removed) {
        commandAuditLog.recordControlSuccess(session.id, "preferences.entry.remove", "$fileName:$keyName")
        call.respondText("""{"status":"deleted"}""", ContentType.Application.Json)
    } else {
        commandAuditLog.recordControlFailure(session.id, "preferences.entry.remove", "$fileName:${keyName.ifBlank { "key" }}")
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    }
}
