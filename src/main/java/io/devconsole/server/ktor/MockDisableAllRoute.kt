/*
 * Lets an authenticated caller switch the mock engine off and returns {"enabled":false}. Checks
 * run in a fixed order: bearer session (401), then matching Origin and CSRF headers (403), then
 * whether the "mocks" category is enabled. Only after all three pass is the engine changed. Every
 * rejection after the session check, and the final success, is recorded in the command audit log
 * under action "mock.disable_all" and category "mocks".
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

internal suspend fun RoutingContext.mockDisableAllRoute(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mockEngine: MockEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://" + (call.request.headers[HttpHeaders.Host].orEmpty())
    // No audit entry is written here, since the failure record needs a session id.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // State-changing request: require a same-origin caller and the session's CSRF token
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin ||
        call.request.headers["X-DevConsole-CSRF"] != session.csrfToken
    ) {
        recordControlFailure(commandAuditLog, session.id, "mock.disable_all", "mocks")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    // This runs after the CSRF check, so a forged request gets CSRF_INVALID even when mocks are
    // turned off.
    if (!categoryEnabled(application, metadata, "mocks")) {
        recordControlFailure(commandAuditLog, session.id, "mock.disable_all", "mocks")
        respondCategoryDisabled(call, "mocks")
        return
    }
    // The success is recorded only after the engine has been changed.
    mockEngine.setEnabled(false)
    recordControlSuccess(commandAuditLog, session.id, "mock.disable_all", "mocks")
    call.respondText("""{"enabled":false}""", ContentType.Application.Json)
}
