/*
 * Handles a request to delete one capture rule by its path id. It first obtains a control session
 * through captureRuleControlSession and stops if none is returned. Only when the "mocks" category
 * is enabled does it remove the rule. Each outcome is written to the audit log before the JSON or
 * category-disabled response is sent.
 */
package io.devconsole.server.ktor

import io.devconsole.api.CaptureRuleEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class DeleteCaptureRuleHandler(
    private val sessionAuthority: SessionAuthority,
    private val commandAuditLog: RedactingCommandAuditLog,
    private val captureRulesEditable: Boolean,
    private val app: Application,
    private val metadata: ServerMetadata,
    private val captureRules: CaptureRuleEngine
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val id = call.parameters["id"].orEmpty()
        // A missing or blank id is audited as "rule", but removal below still uses the raw id.
        val target = id.ifBlank { "rule" }
        val session = captureRuleControlSession(
            call,
            sessionAuthority,
            commandAuditLog,
            captureRulesEditable,
            "capture.rule.delete",
            target
        ) ?: return
        if (categoryEnabled(app, metadata, "mocks")) {
            // Any exception from remove counts as false, so a throwing engine produces the same
            // 404 as an unknown id.
            val removed = runCatching { captureRules.remove(id) }.getOrDefault(false)
            if (!removed) {
                recordControlFailure(commandAuditLog, session.id, "capture.rule.delete", target)
                call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
                return
            }
            // Success is logged with the raw id, whereas failures are logged with target.
            commandAuditLog.recordControlSuccess(session.id, "capture.rule.delete", id)
            call.respondText("""{"status":"deleted"}""", ContentType.Application.Json)
            return
        }
        // A disabled category is also audited as a failed delete before responding.
        recordControlFailure(commandAuditLog, session.id, "capture.rule.delete", target)
        call.respondCategoryDisabled("mocks")
    }
}
