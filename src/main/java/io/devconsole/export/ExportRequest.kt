package io.devconsole.export

import io.devconsole.storage.api.StoredEvent
import java.io.File

/** Which events an export holds; the chosen events are already in [ExportRequest.events]. */
public sealed interface ExportScope {
    public data object All : ExportScope

    public data class EventIds(val ids: Set<String>) : ExportScope

    /** Inclusive epoch-ms bounds; null is open. */
    public data class TimeRange(val fromWallTimeMs: Long?, val toWallTimeMs: Long?) : ExportScope

    public data object Evidence : ExportScope
}

/**
 * What [EventExportWriter] writes to [outputFile]: the events with their notes ([annotations], by event id),
 * the attachment bytes by attachment id (left out when [metadataOnly]) and [extraEntries], zip entry name to
 * UTF-8 text, written verbatim.
 */
public data class ExportRequest(
    val sessionId: String,
    val events: List<StoredEvent>,
    val outputFile: File,
    val maxBytes: Long,
    val scope: ExportScope = ExportScope.All,
    val metadataOnly: Boolean = false,
    val annotations: Map<String, String?> = emptyMap(),
    val attachments: Map<String, ByteArray> = emptyMap(),
    val extraEntries: Map<String, String> = emptyMap(),
) {
    public fun withScope(scope: ExportScope): ExportRequest = copy(scope = scope)

    public fun withMetadataOnly(metadataOnly: Boolean): ExportRequest = copy(metadataOnly = metadataOnly)

    public fun withAnnotations(annotations: Map<String, String?>): ExportRequest = copy(annotations = annotations)

    public fun withAttachments(attachments: Map<String, ByteArray>): ExportRequest = copy(attachments = attachments)

    public fun withExtraEntries(entries: Map<String, String>): ExportRequest = copy(extraEntries = entries)
}

/** Result of [EventExportWriter.writeAsync]; only Success leaves a file, which the caller deletes. */
public sealed interface ExportResult {
    public data class Success(val file: File) : ExportResult

    public data object ExceedsSizeLimit : ExportResult

    public data object Unavailable : ExportResult
}
