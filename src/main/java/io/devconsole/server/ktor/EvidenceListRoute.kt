/*
 * Answers a bearer-authenticated request with one page of the current session's evidence items as
 * JSON, plus that session's report and paging totals.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.StoredAttachment
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleEvidenceList(
    sessionAuthority: SessionAuthority,
    evidenceStore: EvidenceStore?,
    currentSessionId: () -> String,
    attachmentMetadataReader: suspend (String) -> StoredAttachment?,
) {
    // Authentication is checked before the store, so an unauthenticated caller gets 401 even when
    // evidence is unavailable.
    bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
        ?: run {
            call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
            return
        }
    if (evidenceStore == null) {
        call.respondText("""{"code":"EVIDENCE_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
        return
    }
    val sessionId = currentSessionId()
    val items = evidenceStore.items(sessionId)
    val report = evidenceStore.report(sessionId)
    // A missing or non-numeric limit uses the cap, zero or negative becomes 1, and anything above
    // the cap is lowered to it.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        ?.coerceIn(1, MAX_EVIDENCE_ITEMS_PER_RESPONSE)
        ?: MAX_EVIDENCE_ITEMS_PER_RESPONSE
    // A negative offset is treated as 0, and an offset past the end yields an empty page.
    val offset = call.request.queryParameters["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val page = items.drop(offset).take(limit)
    val itemsJson = page.map { item ->
        item.json(attachmentMetadataReader)
    }.joinToString(",")
    // totalCount is the full item count, so with 25 items, offset 20 and a 5-item page, hasMore is
    // false because 25 < 25 fails.
    call.respondText(
        """{"data":[$itemsJson],"report":${report.json()},"totalCount":${items.size},"hasMore":${offset + page.size < items.size}}""",
        ContentType.Application.Json,
    )
}
