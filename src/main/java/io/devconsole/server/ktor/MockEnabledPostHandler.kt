/*
 * Turns the mock engine on or off from a POST body holding a bare boolean. The request first
 * passes mockRuleControlSession, and a null session ends the handler with nothing further written
 * here. It then checks that the "mocks" category is enabled, parses the body, applies the value
 * and audits the outcome. Every rejection after the session check records a control failure before
 * it responds, and only a successful change records a success.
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

internal class MockEnabledPostHandler(
    private val sessionAuthority: SessionAuthority,
    private val commandAuditLog: RedactingCommandAuditLog,
    private val mocksEditable: Boolean,
    private val mockEngine: MockEngine,
    private val app: Application,
    private val metadata: ServerMetadata,
) {
    /**
     * Defined as an operator extension on RoutingContext so that `call` resolves from the routing
     * context in the body.
     */
    suspend operator fun RoutingContext.invoke() {
        val session =
            mockRuleControlSession(
                    call,
                    sessionAuthority,
                    commandAuditLog,
                    mocksEditable,
                    "mock.enabled",
                    "mocks",
                )
                ?: return
        if (!categoryEnabled(app, metadata, "mocks")) {
            recordControlFailure(commandAuditLog, session.id, "mock.enabled", "mocks")
            respondCategoryDisabled(call, "mocks")
            return
        }
        // With no charset in Content-Type the body is read as UTF-8; a malformed header becomes a
        // 400. The body is a plain boolean, optionally wrapped in double quotes.
        val enabled =
            call.receiveText()
                .trim()
                .trim('"')
                .toBooleanStrictOrNull()
        // toBooleanStrictOrNull accepts only exact lowercase "true" or "false", so ` "true" `
        // parses to true while "True", "1" or an empty body give null and a 400.
        if (enabled == null) {
            recordControlFailure(commandAuditLog, session.id, "mock.enabled", "mocks")
            call.respondText(
                """{"code":"VALIDATION_FAILED"}""",
                status = HttpStatusCode.BadRequest,
            )
            return
        }
        // The engine is updated before the success audit, and the response reads isEnabled() back
        // rather than echoing the parsed value.
        mockEngine.setEnabled(enabled)
        recordControlSuccess(
            commandAuditLog,
            session.id,
            "mock.enabled",
            "mocks",
            mapOf("enabled" to enabled.toString()),
        )
        call.respondText(
            """{"enabled":${mockEngine.isEnabled()}}""",
            ContentType.Application.Json,
        )
    }
}
