/*
 * Returns all rules from the engine as a JSON array plus whether editing is enabled. It checks the
 * bearer session first, then the "mocks" category, and writes no audit entries.
 */
package io.devconsole.server.ktor

import io.devconsole.api.CaptureRuleEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Lists capture rules for authenticated sessions.
 */
internal suspend fun RoutingContext.captureRulesList(
    sessionAuthority: SessionAuthority,
    captureRules: CaptureRuleEngine,
    captureRulesEditable: Boolean,
    application: Application,
    metadata: ServerMetadata,
) {
    val session = sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }

    if (!categoryEnabled(application, metadata, "mocks")) {
        respondCategoryDisabled(call, "mocks")
        return
    }

    // With no rules this is empty, giving "data":[].
    val rules = captureRules.rules().joinToString(",") { rule -> json(rule) }
    // The editable value is the captureRulesEditable argument, unchanged.
    call.respondText(
        """{"editable":$captureRulesEditable,"data":[$rules]}""",
        ContentType.Application.Json,
    )
}
