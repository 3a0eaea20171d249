package io.devconsole.server.ktor

import io.devconsole.network.NetworkTransactionStore
import io.devconsole.push.PushStore
import io.devconsole.socket.SocketEvent
import io.devconsole.socket.SocketStore
import io.devconsole.storage.api.EvidenceKind
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredEvidenceItem
import io.devconsole.storage.api.StoredEvidenceReport
import io.devconsole.timeline.Timeline

/** The fields of one timeline row, as TimelineRoute writes them, without braces. */
private fun StoredEvent.eventFields(): String =
    """"id":${jsonText(id)},"sequence":$sequence,"wallTimeMs":$wallTimeMs,"monotonicNanos":$monoTimeNs,"severity":$severity,""" +
        """"pluginId":${jsonText(pluginId)},"type":${jsonText(type)},"summary":${jsonText(summary)},"correlationId":${jsonText(correlationId)},"tags":$tagsJson"""

/** One event in the timeline row shape, for the related-events list. */
internal fun StoredEvent.relatedEventJson(): String = "{${eventFields()}}"

/** One event in the timeline row shape, for the session report. */
internal fun StoredEvent.reportJson(): String = "{${eventFields()}}"

/** The metadata of [attachmentId] from the reader, or null; a failing reader leaves the applicability null. */
private suspend fun attachmentJson(attachmentId: String?, reader: suspend (String) -> StoredAttachment?): String {
    attachmentId ?: return "null"
    val attachment = readOrNull { reader(attachmentId) }
    return """{"id":${jsonText(attachmentId)},"redactionApplicability":${jsonText(attachment?.redactionApplicability?.name)}}"""
}

/** A retained event row plus its run and attachment metadata. */
internal suspend fun retainedJson(event: StoredEvent, attachmentMetadataReader: suspend (String) -> StoredAttachment?): String =
    """{${event.eventFields()},"sessionId":${jsonText(event.sessionId)},"attachment":${attachmentJson(event.attachmentId, attachmentMetadataReader)}}"""

/** One flagged item with its snapshot inserted raw. */
internal suspend fun StoredEvidenceItem.json(attachmentMetadataReader: suspend (String) -> StoredAttachment?): String =
    """{"id":${jsonText(id)},"originSessionId":${jsonText(originSessionId)},"kind":${jsonText(kind.name)},"subjectId":${jsonText(subjectId)},"label":${jsonText(label)},""" +
        """"flaggedAt":$flaggedAt,"snapshot":$snapshotJson,"attachment":${attachmentJson(attachmentId, attachmentMetadataReader)}}"""

/** The saved report, or JSON null. */
internal fun StoredEvidenceReport?.json(): String {
    this ?: return "null"
    return """{"sessionId":${jsonText(sessionId)},"severity":${jsonText(severity.name)},"summary":${jsonText(summary)},"expected":${jsonText(expected)},""" +
        """"actual":${jsonText(actual)},"savedAtEpochMs":$savedAt}"""
}

/** A flagged subject as read from its live store. */
internal class MaterializedEvidenceSubject(val label: String, val snapshotJson: String, val attachmentId: String?)

/** Looks [subjectId] up in the live store of [kind]; null when that store is absent or lacks it. */
internal suspend fun materializeEvidenceSubject(
    kind: EvidenceKind,
    subjectId: String,
    timeline: Timeline,
    networkTransactions: NetworkTransactionStore?,
    socketStore: SocketStore?,
    pushStore: PushStore?,
): MaterializedEvidenceSubject? = when (kind) {
    EvidenceKind.TIMELINE -> findEvent(timeline, subjectId)?.let { MaterializedEvidenceSubject(it.summary, it.relatedEventJson(), it.attachmentId) }
    EvidenceKind.NETWORK -> networkTransactions?.find(subjectId)?.let {
        MaterializedEvidenceSubject("${it.capture.request.method} ${withoutQuery(it.capture.request.url.display)}", it.detailJson(), null)
    }
    EvidenceKind.SOCKET -> socketStore?.events()?.firstOrNull { it.id == subjectId }?.let { MaterializedEvidenceSubject(it.url, it.json(), null) }
    EvidenceKind.PUSH -> pushStore?.events()?.firstOrNull { it.id == subjectId || it.messageId == subjectId }?.let {
        MaterializedEvidenceSubject(listOfNotNull(it.provider, it.messageId).joinToString(" "), it.json(), null)
    }
}

/** Pages the timeline for one event id; the timeline offers no lookup by id. */
private fun findEvent(timeline: Timeline, id: String): StoredEvent? =
    if (timeline.contains(id)) timeline.pagedEvents().firstOrNull { it.id == id } else null

private fun SocketEvent.json(): String =
    """{"id":${jsonText(id)},"url":${jsonText(url)},"direction":${jsonText(direction)},"payload":${jsonText(payload)},"timestampEpochMs":$timestampEpochMs}"""
