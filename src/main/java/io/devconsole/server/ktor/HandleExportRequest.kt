/*
 * Estimates the size of an export without returning the archive, and replies with JSON holding
 * estimatedBytes. A bearer session is checked first. The scope parameter then picks one of two
 * paths: an evidence request built for the current session, or an event export built from the
 * query by prepareExport. Each path names a scratch zip under exportDirectory with a random UUID,
 * builds its request, and asks a new EventExportWriter to estimate the size. Failures return a
 * JSON error code with status 401, 400 or 503, and the handler returns at once after each
 * response.
 */
package io.devconsole.server.ktor

import io.devconsole.export.EventExportWriter
import io.devconsole.export.ExportRequest
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.ServerMetadata
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredSession
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelineAnnotations
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File
import java.util.UUID

/**
 * Every dependency comes in as a parameter, so the handler keeps no state between calls, and each
 * path calls currentSessionId exactly once.
 */
internal suspend fun RoutingContext.handleExportRequest(
    sessionAuthority: SessionAuthority,
    currentSessionId: () -> String,
    exportDirectory: File,
    evidenceStore: EvidenceStore?,
    networkTransactions: NetworkTransactionStore,
    metadata: ServerMetadata,
    attachmentReader: suspend (String) -> ByteArray?,
    attachmentMetadataReader: suspend (String) -> StoredAttachment?,
    sessionSnapshotProvider: (suspend () -> StoredSession?)?,
    redaction: RedactionEngine,
    timeline: Timeline,
    retainedCaptures: RetainedCaptureQuery?,
    annotations: TimelineAnnotations,
) {
    // No estimate is computed unless the Authorization header maps to a bearer session.
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }

    // A missing scope becomes "" and takes the general path below. Matching ignores case.
    val scope = call.request.queryParameters["scope"].orEmpty().uppercase()
    // Only EVIDENCE takes this branch. Any other value, including an unknown one, is passed with
    // the rest of the query to prepareExport, which decides whether it is acceptable.
    if (scope == "EVIDENCE") {
        // The size limit is read here and never reaches prepareExport, so the evidence path has
        // its own validation for it.
        val maxBytes = resolveMaxBytes(call.request.queryParameters)
        // A null maxBytes means the size limit in the query is invalid.
        if (maxBytes == null) {
            call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
            return
        }
        // The evidence estimate always covers the current session. No query parameter selects
        // another.
        val exportId = currentSessionId()
        // The random UUID gives each request its own scratch file name.
        val scratch = File(exportDirectory, "devconsole-evidence-estimate-${UUID.randomUUID()}.zip")
        val evidenceRequest =
            buildEvidenceExportRequest(
                sessionId = exportId,
                maxBytes = maxBytes,
                scratchFile = scratch,
                evidenceStore = evidenceStore,
                networkTransactions = networkTransactions,
                metadata = metadata,
                attachmentReader = attachmentReader,
                attachmentMetadataReader = attachmentMetadataReader,
                sessionSnapshotProvider = sessionSnapshotProvider,
                redaction = redaction,
            )
        // A null from buildEvidenceExportRequest stops before any writer is created, so no
        // estimate is attempted.
        val estimated =
            evidenceRequest?.let { EventExportWriter(redaction).estimateBytes(it) }
                ?: run {
                    // The parameters have already passed validation, so a null request is reported
                    // as unavailable (503), not as a bad request (400).
                    call.respondText("""{"code":"EXPORT_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
                    return
                }
        // The estimate goes into the body as a bare JSON number with no quotes.
        call.respondText("""{"estimatedBytes":$estimated}""", ContentType.Application.Json)
        return
    }

    // prepareExport receives the session id as a plain value, so it cannot fetch it again. A null
    // result covers any rejected parameter, and all such cases get the same 400 body.
    val prepared =
        prepareExport(
            params = call.request.queryParameters,
            timeline = timeline,
            retainedCaptures = retainedCaptures,
            attachmentReader = attachmentReader,
            currentSessionId = currentSessionId(),
        ) ?: run {
            call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
            return
        }
    // Annotations are keyed by event id. For events x and y the map is {x to annotations.get(x), y
    // to annotations.get(y)}, and a repeated id collapses to one entry.
    val exportRequest =
        ExportRequest(
            sessionId = prepared.exportSessionId,
            events = prepared.scopedEvents,
            outputFile = File(exportDirectory, "devconsole-estimate-${UUID.randomUUID()}.zip"),
            maxBytes = prepared.maxBytes,
        ).withScope(prepared.scope)
            .withMetadataOnly(prepared.metadataOnly)
            .withAnnotations(prepared.scopedEvents.associate { it.id to annotations.get(it.id) })
            .withAttachments(prepared.attachments)
    // Like the evidence path, this builds a new writer with the shared redaction engine and
    // replies with the same JSON shape.
    val estimated = EventExportWriter(redaction).estimateBytes(exportRequest)
    call.respondText("""{"estimatedBytes":$estimated}""", ContentType.Application.Json)
}
