/*
 * Serves the network-transaction store over HTTP in two flows. In the export flow,
 * resolveNetworkExportTransactions checks `ids`, resolves them and caps the result.
 * applyExportTruncationHeaders then describes that result, and it has to run before the export
 * body is sent, because headers cannot be added once the response is committed. In the listing
 * flow, networkTransactionQuery checks `limit` and `cursor`, and respondNetworkTransactionPage
 * writes the page the store produced, or a 400 for a rejected cursor. All JSON is built by string
 * templates, and summaryFields is the common part of the summary and detail forms.
 */
package io.devconsole.server.ktor

import io.devconsole.network.BodyPreview
import io.devconsole.network.ExportSelection
import io.devconsole.network.NetworkTransaction
import io.devconsole.network.NetworkTransactionPage
import io.devconsole.network.NetworkTransactionQuery
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.network.resolveExportSelection
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/**
 * Cap on one export: 750 resolved transactions give 500 kept, a total of 750 and truncated true.
 */
private const val MAX_NETWORK_EXPORT_TRANSACTIONS: Int = 500

/** The transactions one HAR/Postman export holds, capped, with the size before the cap. */
internal class NetworkExportResolution(val transactions: List<NetworkTransaction>, val totalCount: Int, val truncated: Boolean)

/**
 * Resolves `ids` (absent: all) to stored transactions in store order, capped. Null means it has
 * already answered 400 or 404.
 */
internal suspend fun resolveNetworkExportTransactions(call: ApplicationCall, networkTransactions: NetworkTransactionStore): NetworkExportResolution? {
    /**
     * A null from parseIdList is taken as a malformed parameter. An empty list stands for "all".
     */
    val ids = parseIdList(call.request.queryParameters, "ids") ?: run {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return null
    }
    val selection = if (ids.isEmpty()) ExportSelection.All else ExportSelection.Ids(ids)
    val resolved = resolveExportSelection(networkTransactions, selection) ?: run {
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        return null
    }
    /**
     * take keeps store order, so the first 500 resolved transactions are exported and the rest are
     * only counted.
     */
    val kept = resolved.take(MAX_NETWORK_EXPORT_TRANSACTIONS)
    return NetworkExportResolution(kept, resolved.size, resolved.size > kept.size)
}

/** Describes exactly [resolution]'s transactions in three headers; sends nothing. */
internal fun applyExportTruncationHeaders(call: ApplicationCall, resolution: NetworkExportResolution) {
    // Count is the number actually exported and Total the number before the cap, so a client sees
    // 500 and 750 in the example above.
    call.response.headers.append("X-DevConsole-Export-Count", resolution.transactions.size.toString())
    call.response.headers.append("X-DevConsole-Export-Total", resolution.totalCount.toString())
    call.response.headers.append("X-DevConsole-Export-Truncated", resolution.truncated.toString())
}

/** `limit` (1..500, default 100) and an opaque `cursor`; null when either is malformed. */
internal fun ApplicationCall.networkTransactionQuery(): NetworkTransactionQuery? {
    val params = request.queryParameters
    // A present but bad limit ("abc", "0", "501") returns null from the whole function through the
    // inline let. An absent limit gives 100, and "25" gives 25.
    val limit = params["limit"]?.let { raw -> raw.toIntOrNull()?.takeIf { it in 1..500 } ?: return null } ?: 100
    // A blank cursor counts as no cursor, so the first page is returned.
    val cursor = params["cursor"]?.takeIf { it.isNotBlank() }
    // A cursor over 512 chars is refused here, before the store sees it.
    if (cursor != null && cursor.length > 512) return null
    return NetworkTransactionQuery(limit = limit, cursor = cursor)
}

/** Answers one page of transaction summaries in the timeline's envelope; a bad cursor gets 400. */
internal suspend fun ApplicationCall.respondNetworkTransactionPage(page: NetworkTransactionPage) {
    // The cursor is checked first, so a rejected cursor never produces a partial data array.
    if (page.invalidCursor) {
        respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    val data = page.transactions.joinToString(",") { it.summaryJson() }
    // hasMore is interpolated as a raw boolean.
    respondText("""{"data":[$data],"page":{"nextCursor":${jsonText(page.nextCursor)},"hasMore":${page.hasMore}}}""", ContentType.Application.Json)
}

/**
 * Returns the fields without surrounding braces, so detailJson can append more fields inside the
 * same object. A null statusCode or completion time is interpolated as the literal null, which
 * keeps the JSON valid. For example, started 1000 and completed 1250 give durationMs 250, while an
 * incomplete transaction gives null.
 */
private fun NetworkTransaction.summaryFields(): String {
    val request = capture.request
    val duration = completedAtEpochMs?.minus(startedAtEpochMs)
    return """"id":${jsonText(id)},"sessionId":${jsonText(sessionId)},"method":${jsonText(request.method)},"url":${jsonText(request.url.display)},""" +
        """"host":${jsonText(hostOrEmpty(request.url.display))},"statusCode":${capture.response?.statusCode},"startedAtEpochMs":$startedAtEpochMs,""" +
        """"completedAtEpochMs":$completedAtEpochMs,"durationMs":$duration,"correlationId":${jsonText(request.correlationId)},"error":${jsonText(capture.failure)}"""
}

/**
 * A text body becomes a JSON string. Any other variant becomes an object naming only its class, so
 * its content is left out.
 */
private fun bodyJson(body: BodyPreview): String =
    if (body is BodyPreview.Text) jsonText(body.value) else """{"kind":${jsonText(body::class.java.simpleName)}}"""

/** The transaction as stored (already redacted), without headers or bodies. */
internal fun NetworkTransaction.summaryJson(): String = "{${summaryFields()}}"

/** The summary plus request and response headers and bodies. */
internal fun NetworkTransaction.detailJson(): String {
    val request = capture.request
    // With no response, the null is interpolated as "response":null.
    val response = capture.response?.let { """{"statusCode":${it.statusCode},"headers":${json(it.headers)},"body":${bodyJson(it.body)}}""" }
    return """{${summaryFields()},"request":{"headers":${json(request.headers)},"body":${bodyJson(request.body)}},"response":$response}"""
}
