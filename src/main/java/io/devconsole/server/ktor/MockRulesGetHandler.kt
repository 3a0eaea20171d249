/*
 * Returns the mock rules as JSON for any request that holds a valid bearer session while the
 * "mocks" category is enabled. No audit record is written, whether the request is rejected or
 * served.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class MockRulesGetHandler(
    private val sessionAuthority: SessionAuthority,
    private val mockEngine: MockEngine,
    private val mocksEditable: Boolean,
    private val app: Application,
    private val metadata: ServerMetadata,
) {
    suspend operator fun RoutingContext.invoke() {
        if (bearerSession(
                sessionAuthority,
                call.request.headers[HttpHeaders.Authorization],
            ) == null
        ) {
            call.respondText(
                """{"code":"AUTH_REQUIRED"}""",
                status = HttpStatusCode.Unauthorized,
            )
            return
        }
        if (!categoryEnabled(app, metadata, "mocks")) {
            respondCategoryDisabled(call, "mocks")
            return
        }
        // Each rule serialises itself together with its engine stats, and the entries are
        // comma-joined, so two rules yield {"editable":false,"data":[A,B]} and no rules yield
        // "data":[].
        val body =
            """{"editable":$mocksEditable,"data":[${mockEngine.rules().joinToString(",") { rule -> rule.json(mockEngine.stats(rule.id)) } }]}"""
        call.respondText(body, ContentType.Application.Json)
    }
}
