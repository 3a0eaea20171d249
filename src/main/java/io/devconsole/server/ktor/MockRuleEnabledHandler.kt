/*
 * Handles a request that switches one mock rule on or off. It gets an authorized session from
 * mockRuleControlSession, checks that the mocks category is enabled, parses the body as a boolean
 * and asks MockEngine to apply it. Every rejection after authorization records a control failure
 * before responding, and only a successful update records success.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class MockRuleEnabledHandler(
    private val sessionAuthority: SessionAuthority,
    private val commandAuditLog: RedactingCommandAuditLog,
    private val mocksEditable: Boolean,
    private val application: Application,
    private val metadata: ServerMetadata,
    private val mockEngine: MockEngine,
) {
    suspend operator fun invoke(
        context: RoutingContext,
    ) {
        // A missing id becomes an empty string, and audit entries fall back to "rule" while it is
        // blank.
        val ruleId = context.call.parameters["id"].orEmpty()
        // A null session ends the handler here with no further response or audit from this method.
        val session =
            context.call.mockRuleControlSession(
                sessionAuthority = sessionAuthority,
                commandAuditLog = commandAuditLog,
                mocksEditable = mocksEditable,
                command = "mock.rule.enabled",
                targetId = ruleId.ifBlank { "rule" },
            ) ?: return
        if (!application.categoryEnabled(metadata, "mocks")) {
            recordControlFailure(
                commandAuditLog = commandAuditLog,
                sessionId = session.id,
                command = "mock.rule.enabled",
                targetId = ruleId.ifBlank { "rule" },
            )
            context.call.respondCategoryDisabled("mocks")
            return
        }
        val body = context.call.receiveText()
        // Surrounding whitespace and quotes are stripped, so ` "true" ` gives true; the parse is
        // case-sensitive, so "True" or "yes" gives null.
        val enabled =
            body
                .trim()
                .trim('"')
                .toBooleanStrictOrNull()
        val updated =
            if (enabled == null) {
                false
            } else {
                // An exception from setEnabled counts the same as a false result.
                runCatching { mockEngine.setEnabled(ruleId, enabled) }.getOrDefault(false)
            }
        // A body that will not parse and a rule that was not updated both end in the same 400
        // response.
        if (!updated) {
            recordControlFailure(
                commandAuditLog = commandAuditLog,
                sessionId = session.id,
                command = "mock.rule.enabled",
                targetId = ruleId.ifBlank { "rule" },
            )
            context.call.respondText("{\"code\":\"VALIDATION_FAILED\"}", status = HttpStatusCode.BadRequest)
            return
        }
        // The success entry uses the raw ruleId, not the "rule" fallback.
        recordControlSuccess(
            commandAuditLog = commandAuditLog,
            sessionId = session.id,
            command = "mock.rule.enabled",
            targetId = ruleId,
            metadata = mapOf("enabled" to enabled.toString()),
        )
        context.call.respondText("{\"status\":\"updated\"}", ContentType.Application.Json)
    }
}
