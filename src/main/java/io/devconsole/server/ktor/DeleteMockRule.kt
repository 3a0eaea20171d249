/*
 * Handles an HTTP request to delete a mock rule by its path id. A control session must be granted
 * first, then the "mocks" category must be enabled, and only then is the rule removed from the
 * mock engine. Each outcome past the session check writes an audit entry and sends a JSON
 * response: success, 404 or category disabled.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.deleteMockRule(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mocksEditable: Boolean,
    mockEngine: MockEngine,
    app: Application,
    metadata: ServerMetadata,
) {
    // A missing "id" parameter becomes an empty string, so blank ids still reach the engine and
    // are audited under the placeholder "rule".
    val id = call.parameters["id"].orEmpty()
    // A null session ends the handler here, so neither the engine nor the audit calls below are
    // reached.
    val session = call.mockRuleControlSession(
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        mocksEditable = mocksEditable,
        command = "mock.rule.delete",
        targetId = id.ifBlank { "rule" },
    ) ?: return
    if (categoryEnabled(app, metadata, "mocks")) {
        // A false result from remove, for example an unknown or empty id, takes the 404 branch.
        if (mockEngine.remove(id)) {
            // The success entry records the id as given, while the failure entries swap a blank id
            // for "rule".
            recordControlSuccess(
                commandAuditLog = commandAuditLog,
                sessionId = session.id,
                command = "mock.rule.delete",
                targetId = id,
            )
            call.respondText("""{"status":"deleted"}""", contentType = ContentType.Application.Json)
        } else {
            recordControlFailure(
                commandAuditLog = commandAuditLog,
                sessionId = session.id,
                command = "mock.rule.delete",
                targetId = id.ifBlank { "rule" },
            )
            call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        }
    } else {
        recordControlFailure(
            commandAuditLog = commandAuditLog,
            sessionId = session.id,
            command = "mock.rule.delete",
            targetId = id.ifBlank { "rule" },
        )
        call.respondCategoryDisabled("mocks")
    }
}
