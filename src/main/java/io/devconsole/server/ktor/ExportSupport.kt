package io.devconsole.server.ktor

import io.devconsole.export.ExportRequest
import io.devconsole.export.ExportScope
import io.devconsole.network.NetworkExport
import io.devconsole.network.NetworkTransaction
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.CommandAuditEvent
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.server.api.ServerMetadata
import io.devconsole.storage.api.EvidenceKind
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelinePage
import io.devconsole.timeline.TimelineQuery
import io.ktor.http.Parameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.cancellation.CancellationException

internal const val DEFAULT_EXPORT_MAX_BYTES: Long = 50L * 1024 * 1024
internal const val MAX_EXPORT_MAX_BYTES: Long = 100L * 1024 * 1024
private const val STALE_EXPORT_AGE_MS: Long = 60 * 60 * 1000L
private const val MAX_EXPORT_EVENTS: Int = 10_000
private const val MAX_EXPORT_IDS: Int = 500

/** Runs [block]; a failure gives null, but cancellation is rethrown. */
internal inline fun <T> readOrNull(block: () -> T?): T? =
    try { block() } catch (cancelled: CancellationException) { throw cancelled } catch (e: Exception) { null }

/** Ids from a comma-separated and/or repeated parameter: empty if absent, null if any id is blank, too long or too many. */
internal fun parseIdList(params: Parameters, name: String): List<String>? {
    val ids = params.getAll(name)?.flatMap { it.split(',') }?.map { it.trim() } ?: return emptyList()
    return ids.takeIf { list -> list.size <= MAX_EXPORT_IDS && list.all { it.isNotEmpty() && it.length <= 512 } }?.distinct()
}

/** Audits one export attempt under "session.export". */
internal fun recordExport(commandAuditLog: RedactingCommandAuditLog, sessionId: String, result: CommandAuditResult, detail: String) {
    commandAuditLog.record(
        CommandAuditEvent(
            timestampEpochMs = System.currentTimeMillis(),
            browserSessionId = sessionId,
            commandType = "session.export",
            target = "export",
            result = result,
            parameters = mapOf("detail" to detail),
        ),
    )
}

/** The `maxBytes` parameter: absent or blank gives the default; anything but a decimal in range gives null. */
internal fun resolveMaxBytes(params: Parameters): Long? {
    val raw = params["maxBytes"]?.takeIf { it.isNotBlank() } ?: return DEFAULT_EXPORT_MAX_BYTES
    if (raw.length > 19 || raw.any { it !in '0'..'9' }) return null
    return raw.toLongOrNull()?.takeIf { it in 1..MAX_EXPORT_MAX_BYTES }
}

/** Deletes `devconsole-*.zip` files older than an hour, so exports still streaming are kept. Never throws. */
internal fun pruneStaleExports(exportDirectory: File) {
    val cutoff = System.currentTimeMillis() - STALE_EXPORT_AGE_MS
    runCatching {
        exportDirectory.listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith("devconsole-") && file.name.endsWith(".zip") && file.lastModified() < cutoff) file.delete()
        }
    }
}

/**
 * Builds, without writing, the evidence export of [sessionId]: items and report, their attachments,
 * a HAR of the flagged network transactions, the session snapshot and the server metadata. Null when
 * the sources are unavailable.
 */
internal suspend fun buildEvidenceExportRequest(
    sessionId: String?,
    maxBytes: Long,
    scratchFile: File,
    evidenceStore: EvidenceStore?,
    networkTransactions: NetworkTransactionStore?,
    metadata: ServerMetadata,
    attachmentReader: (suspend (String) -> ByteArray?)?,
    attachmentMetadataReader: (suspend (String) -> StoredAttachment?)?,
    sessionSnapshotProvider: (suspend () -> StoredSession?)?,
    redaction: RedactionEngine,
): ExportRequest? {
    if (sessionId.isNullOrBlank() || evidenceStore == null) return null
    val items = readOrNull { evidenceStore.items(sessionId) } ?: return null
    val report = readOrNull { evidenceStore.report(sessionId) }
    val metadataReader: suspend (String) -> StoredAttachment? = attachmentMetadataReader ?: { null }
    val attachments = buildMap {
        if (attachmentReader != null) {
            items.mapNotNull { it.attachmentId }.distinct().forEach { id -> readOrNull { attachmentReader(id) }?.let { put(id, it) } }
        }
    }
    val network = items.filter { it.kind == EvidenceKind.NETWORK }.mapNotNull { networkTransactions?.find(it.subjectId) }
    val entries = buildMap {
        put("evidence.json", """{"items":[${items.map { it.json(metadataReader) }.joinToString(",")}],"report":${report.json()}}""")
        if (network.isNotEmpty()) put("network.har", NetworkExport.toHarTransactions(network, redaction))
        sessionSnapshotProvider?.let { provider -> readOrNull { provider() } }?.let { put("session.json", it.json()) }
        put("server.json", metadata.json())
    }
    return ExportRequest(sessionId, emptyList(), scratchFile, maxBytes)
        .withScope(ExportScope.Evidence)
        .withAttachments(attachments)
        .withExtraEntries(entries)
}

/** A validated general export: the scoped events and what the writer needs besides. */
internal class PreparedExport(
    val exportSessionId: String,
    val scopedEvents: List<StoredEvent>,
    val maxBytes: Long,
    val scope: ExportScope,
    val metadataOnly: Boolean,
    val attachments: Map<String, ByteArray>,
)

/**
 * Reads the export parameters (scope ALL, EVENT_IDS with eventIds, TIME_RANGE with from/to,
 * metadataOnly, maxBytes, sessionId) and collects the scoped events from the retained captures of
 * sessionId or else the live timeline. Null when a parameter is invalid.
 */
internal suspend fun prepareExport(
    params: Parameters,
    timeline: Timeline?,
    retainedCaptures: RetainedCaptureQuery?,
    attachmentReader: (suspend (String) -> ByteArray?)?,
    currentSessionId: String? = null,
): PreparedExport? {
    val from = strictLong(params, "from")
    val to = strictLong(params, "to")
    val scope: ExportScope = when (params["scope"].orEmpty().trim().uppercase(Locale.ROOT)) {
        "", "ALL" -> ExportScope.All
        "EVENT_IDS" -> ExportScope.EventIds(parseIdList(params, "eventIds")?.takeIf { it.isNotEmpty() }?.toSet() ?: return null)
        "TIME_RANGE" -> if (from == null || to == null || from < 0 || from > to) return null else ExportScope.TimeRange(from, to)
        else -> return null
    }
    val metadataOnly = when (params["metadataOnly"]) {
        null -> false
        "true" -> true
        "false" -> false
        else -> return null
    }
    val maxBytes = resolveMaxBytes(params) ?: return null
    val sessionId = params["sessionId"]?.takeIf { it.isNotBlank() }
    if (sessionId != null && sessionId.length > 256) return null
    val range = (scope as? ExportScope.TimeRange)?.let { (it.fromWallTimeMs ?: 0L)..(it.toWallTimeMs ?: Long.MAX_VALUE) }
    val events = if (sessionId != null) {
        retainedCaptures?.events(sessionId, MAX_EXPORT_EVENTS, emptySet()).orEmpty()
    } else {
        timeline?.pagedEvents(range?.first, range?.last)?.take(MAX_EXPORT_EVENTS)?.toList().orEmpty()
    }
    val scoped = when {
        scope is ExportScope.EventIds -> events.filter { it.id in scope.ids }
        range != null -> events.filter { it.wallTimeMs in range }
        else -> events
    }
    val attachments = if (metadataOnly || attachmentReader == null) emptyMap() else buildMap {
        scoped.mapNotNull { it.attachmentId }.distinct().forEach { id -> readOrNull { attachmentReader(id) }?.let { put(id, it) } }
    }
    return PreparedExport(sessionId ?: currentSessionId ?: "current", scoped, maxBytes, scope, metadataOnly, attachments)
}

/** The live timeline oldest first, read 500 events at a time as the sequence is consumed. */
internal fun Timeline.pagedEvents(from: Long? = null, to: Long? = null): Sequence<StoredEvent> = sequence {
    var cursor: String? = null
    do {
        val result = page(TimelineQuery(limit = 500, cursor = cursor).withTimeRange(from, to)) as? TimelinePage.Success ?: break
        yieldAll(result.events)
        cursor = result.nextCursor
    } while (result.hasMore && cursor != null)
}

/** Copies the [source] zip into [target] and appends `network.har` and `server.json`. Throws on I/O failure. */
internal suspend fun appendSessionBundleEntries(
    source: File,
    target: File,
    transactions: List<NetworkTransaction>,
    metadata: ServerMetadata,
    redaction: RedactionEngine,
) {
    val added = linkedMapOf("network.har" to NetworkExport.toHarTransactions(transactions, redaction), "server.json" to metadata.json())
    withContext(Dispatchers.IO) {
        ZipInputStream(source.inputStream().buffered()).use { input ->
            ZipOutputStream(target.outputStream().buffered()).use { output ->
                generateSequence { input.nextEntry }.filter { it.name !in added }.forEach { entry ->
                    output.putNextEntry(ZipEntry(entry.name).apply { time = entry.time })
                    input.copyTo(output)
                    output.closeEntry()
                }
                added.forEach { (name, text) ->
                    output.putNextEntry(ZipEntry(name))
                    output.write(text.toByteArray(Charsets.UTF_8))
                    output.closeEntry()
                }
            }
        }
    }
}
