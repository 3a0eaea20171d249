/*
 * Serves one page of timeline events as JSON to a caller with a valid bearer session. The handler
 * validates limit, sort and the from/to range, answering 400 with VALIDATION_FAILED at the first
 * bad value. Valid values become a TimelineQuery for Timeline.page, whose result is an
 * invalid-cursor rejection or events written by hand into a JSON envelope with paging data.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelinePage
import io.devconsole.timeline.TimelineQuery
import io.devconsole.timeline.TimelineSort
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Each failure path responds and returns at once, so at most one response is sent.
 */
internal suspend fun RoutingContext.timelineRoute(sessionAuthority: SessionAuthority, timeline: Timeline) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized); return
    }
    // A non-numeric limit such as "abc" falls back to 100, while 0 or 501 reaches the range check
    // and is rejected.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
    // An unknown sort value yields null and is rejected below
    val sort = runCatching { TimelineSort.valueOf(call.request.queryParameters["sort"]?.uppercase() ?: "ASC") }.getOrNull()
    if (limit !in 1..500 || sort == null) { call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return }
    val from = strictLong(call.request.queryParameters, "from")
    // A null from strictLong is only an error when the parameter was sent; an absent bound stays
    // null and leaves that side open.
    if (from == null && call.request.queryParameters.contains("from")) { call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return }
    val to = strictLong(call.request.queryParameters, "to")
    if (to == null && call.request.queryParameters.contains("to")) { call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return }
    // from=10&to=5 is rejected, while from=5&to=5 passes.
    if (listOfNotNull(from, to).any { it < 0 } || (from != null && to != null && from > to)) { call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return }
    val query = TimelineQuery(
        limit = limit,
        cursor = call.request.queryParameters["cursor"],
        pluginIds = call.request.queryParameters.getAll("pluginId")?.toSet().orEmpty(),
        types = call.request.queryParameters.getAll("type")?.toSet().orEmpty(),
        severities = call.request.queryParameters.getAll("severity")?.mapNotNull { it.toIntOrNull() }?.toSet().orEmpty(),
        correlationId = call.request.queryParameters["correlationId"],
        query = call.request.queryParameters["query"],
        sort = sort,
    ).withTimeRange(from, to)
    when (val page = timeline.page(query)) {
        TimelinePage.InvalidCursor -> call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        is TimelinePage.Success -> {
            // String fields go through escapeJson, but tagsJson is inserted as is and must already
            // be valid JSON.
            val body = page.events.joinToString(",") { event ->
                """{"id":"${escapeJson(event.id)}","sequence":${event.sequence},"wallTimeMs":${event.wallTimeMs},"monotonicNanos":${event.monoTimeNs},"severity":${event.severity},"pluginId":"${escapeJson(event.pluginId)}","type":"${escapeJson(event.type)}","summary":"${escapeJson(event.summary)}","correlationId":${event.correlationId?.let { "\"" + escapeJson(it) + "\"" } ?: "null"},"tags":${event.tagsJson}}"""
            }
            val cursor = page.nextCursor?.let { "\"" + escapeJson(it) + "\"" } ?: "null"
            call.respondText("""{"data":[$body],"page":{"nextCursor":$cursor,"hasMore":${page.hasMore}}}""", ContentType.Application.Json)
        }
    }
}
