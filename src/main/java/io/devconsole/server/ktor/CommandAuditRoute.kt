/*
 * Serves the command audit log as JSON to callers with a bearer session that SessionAuthority
 * accepts, and answers 401 with an AUTH_REQUIRED code otherwise. Events from
 * RedactingCommandAuditLog are serialized by hand into a data array.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.CommandAuditEvent
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondCommandAuditLog(sessionAuthority: SessionAuthority, commandAuditLog: RedactingCommandAuditLog) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("{\"code\":\"AUTH_REQUIRED\"}", status = HttpStatusCode.Unauthorized)
        return
    }
    // An empty log yields {"data":[]}; events keep the order events() returns them in.
    call.respondText("""{"data":[${commandAuditLog.events().joinToString(",") { auditEventJson(it) }}]}""", ContentType.Application.Json)
}

/**
 * String fields and parameter keys and values pass through escapeJson; the timestamp is written as
 * a bare number and result as its name.
 */
private fun auditEventJson(event: CommandAuditEvent): String =
    """{"timestampEpochMs":${event.timestampEpochMs},"browserSessionId":"${escapeJson(event.browserSessionId)}","commandType":"${escapeJson(event.commandType)}","target":"${escapeJson(event.target)}","result":"${event.result.name}","parameters":{${event.parameters.entries.joinToString(",") { "\"${escapeJson(it.key)}\":\"${escapeJson(it.value)}\"" }}}}"""
