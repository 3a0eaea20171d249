package io.devconsole.server.ktor

import io.devconsole.export.EventExportWriter
import io.devconsole.export.ExportRequest
import io.devconsole.export.ExportResult
import io.devconsole.network.ExportSelection
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.network.resolveExportSelection
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredSession
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelineAnnotations
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File
import java.util.Locale
import java.util.UUID

internal suspend fun RoutingContext.handleDevConsoleExport(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    exportDirectory: File,
    currentSessionId: () -> String?,
    evidenceStore: EvidenceStore?,
    networkTransactions: NetworkTransactionStore?,
    metadata: ServerMetadata,
    attachmentReader: (suspend (String) -> ByteArray?)?,
    attachmentMetadataReader: (suspend (String) -> StoredAttachment?)?,
    sessionSnapshotProvider: (suspend () -> StoredSession?)?,
    redaction: RedactionEngine,
    timeline: Timeline?,
    retainedCaptures: RetainedCaptureQuery?,
    annotations: TimelineAnnotations,
) {
    // A missing or unknown bearer token gets a 401 before any parameters are read, and no audit
    // entry is written because there is no session id to record it against.
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) ?: run {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized); return
    }
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    // Both checks must pass. A request with no Origin header reads it as null, which never equals
    // the expected string, so it is rejected and audited with the reason "csrf".
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin || call.request.headers["X-DevConsole-CSRF"] != session.csrfToken) {
        recordExport(commandAuditLog, session.id, CommandAuditResult.REJECTED, "csrf")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden); return
    }
    // The form body is read only after authentication and CSRF checks succeed.
    val parameters = call.receiveParameters()
    // Uppercasing with Locale.ROOT makes "evidence" and "Evidence" both select the evidence
    // branch. A missing scope or any other value falls to the else branch, where prepareExport
    // decides whether it is valid.
    when (parameters["scope"].orEmpty().uppercase(Locale.ROOT)) {
        "EVIDENCE" -> {
            // A null from resolveMaxBytes means the size limit was unusable, and the export stops
            // with an audited validation rejection.
            val maxBytes = resolveMaxBytes(parameters) ?: run {
                recordExport(commandAuditLog, session.id, CommandAuditResult.REJECTED, "validation")
                call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return
            }
            // Old exports are pruned before a new file is created in the same directory.
            pruneStaleExports(exportDirectory)
            val sessionId = currentSessionId()
            // A random UUID in the name keeps concurrent exports from writing to the same file.
            val file = File(exportDirectory, "devconsole-evidence-${UUID.randomUUID()}.zip")
            // A null from the builder is treated as missing capture data and reported as FAILED
            // with the reason "unavailable", not as a client error.
            val request = buildEvidenceExportRequest(sessionId, maxBytes, file, evidenceStore, networkTransactions, metadata, attachmentReader, attachmentMetadataReader, sessionSnapshotProvider, redaction)
                ?: run {
                    recordExport(commandAuditLog, session.id, CommandAuditResult.FAILED, "unavailable")
                    call.respondText("""{"code":"EXPORT_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable); return
                }
            val writer = EventExportWriter(redaction)
            when (val result = writer.writeAsync(request)) {
                is ExportResult.Success -> {
                    // Success is audited before streaming starts, so it is logged even if the
                    // client disconnects during the download.
                    recordExport(commandAuditLog, session.id, CommandAuditResult.SUCCESS, "Evidence")
                    call.response.headers.append(HttpHeaders.ContentDisposition, "attachment; filename=\"devconsole-evidence.zip\"")
                    call.respondOutputStream(ContentType.parse("application/zip"), contentLength = result.file.length()) {
                        // The finally block deletes the zip whether the copy completes or throws.
                        try { result.file.inputStream().use { it.copyTo(this) } } finally { result.file.delete() }
                    }
                }

                ExportResult.ExceedsSizeLimit -> {
                    recordExport(commandAuditLog, session.id, CommandAuditResult.REJECTED, "size-limit")
                    // The estimate is recomputed from the same request so the client can compare
                    // it against maxBytes, and the guidance text passes through escapeJson before
                    // it is embedded.
                    call.respondText("""{"code":"EXPORT_TOO_LARGE","maxBytes":$maxBytes,"estimatedBytes":${writer.estimateBytes(request)},"guidance":"${escapeJson("Retry with metadataOnly=true, selected eventIds, or a smaller inclusive time range.")}"}""", contentType = ContentType.Application.Json, status = HttpStatusCode.PayloadTooLarge)
                }

                ExportResult.Unavailable -> {
                    recordExport(commandAuditLog, session.id, CommandAuditResult.FAILED, "unavailable")
                    call.respondText("""{"code":"EXPORT_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
                }
            }
        }

        else -> {
            // A null from prepareExport covers any invalid parameter; it yields the same
            // validation rejection as the evidence branch.
            val prepared = prepareExport(parameters, timeline, retainedCaptures, attachmentReader, currentSessionId()) ?: run {
                recordExport(commandAuditLog, session.id, CommandAuditResult.REJECTED, "validation")
                call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest); return
            }
            pruneStaleExports(exportDirectory)
            // The annotations map is built with associate, so if two scoped events share an id,
            // the annotation of the last one wins.
            val request = ExportRequest(prepared.exportSessionId, prepared.scopedEvents, File(exportDirectory, "devconsole-${UUID.randomUUID()}.zip"), prepared.maxBytes)
                .withScope(prepared.scope).withMetadataOnly(prepared.metadataOnly)
                .withAnnotations(prepared.scopedEvents.associate { it.id to annotations.get(it.id) })
                .withAttachments(prepared.attachments)
            val writer = EventExportWriter(redaction)
            when (val result = writer.writeAsync(request)) {
                is ExportResult.Success -> {
                    // The audit reason is the simple class name of the resolved scope object.
                    recordExport(commandAuditLog, session.id, CommandAuditResult.SUCCESS, prepared.scope::class.java.simpleName)
                    // Append the session's network transactions and server metadata so a single download holds them.
                    val sessionTx = resolveExportSelection(networkTransactions, ExportSelection.All)
                        ?.filter { it.sessionId == prepared.exportSessionId }
                        ?: emptyList()
                    // The bundle gets its own random name, so it never overwrites the intermediate
                    // zip it is copied from.
                    val appended = File(exportDirectory, "devconsole-bundle-${UUID.randomUUID()}.zip")
                    // If appending fails, the partial bundle is deleted and the failure is
                    // rethrown. The finally block removes the intermediate zip on both paths.
                    try {
                        appendSessionBundleEntries(result.file, appended, sessionTx, metadata, redaction)
                    } catch (failure: Throwable) {
                        appended.delete()
                        throw failure
                    } finally {
                        // Only the appended bundle is sent; the intermediate one is removed.
                        result.file.delete()
                    }
                    // This branch offers a different download filename from the evidence branch.
                    call.response.headers.append(HttpHeaders.ContentDisposition, "attachment; filename=\"devconsole-export.zip\"")
                    call.respondOutputStream(ContentType.parse("application/zip"), contentLength = appended.length()) {
                        // The appended bundle is deleted after streaming even if the copy fails.
                        try { appended.inputStream().use { it.copyTo(this) } } finally { appended.delete() }
                    }
                }

                ExportResult.ExceedsSizeLimit -> {
                    recordExport(commandAuditLog, session.id, CommandAuditResult.REJECTED, "size-limit")
                    // This mirrors the evidence size-limit response but takes maxBytes from the
                    // prepared parameters.
                    call.respondText("""{"code":"EXPORT_TOO_LARGE","maxBytes":${prepared.maxBytes},"estimatedBytes":${writer.estimateBytes(request)},"guidance":"${escapeJson("Retry with metadataOnly=true, selected eventIds, or a smaller inclusive time range.")}"}""", contentType = ContentType.Application.Json, status = HttpStatusCode.PayloadTooLarge)
                }

                // An Unavailable result from the writer is audited as FAILED and returns 503 with
                // no file to clean up.
                ExportResult.Unavailable -> {
                    recordExport(commandAuditLog, session.id, CommandAuditResult.FAILED, "unavailable")
                    call.respondText("""{"code":"EXPORT_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
                }
            }
        }
    }
}
