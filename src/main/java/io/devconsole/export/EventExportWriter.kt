/*
 * Turns an ExportRequest into a zip, with writeAsync and estimateBytes both building their entry
 * list from the same entries function. For the estimate, the manifest timestamp is Long.MAX_VALUE,
 * whose digit count is at least that of any real epoch time. Because entries are stored
 * uncompressed, each entry's size is its data length plus fixed header bytes, so the sum bounds
 * the real file size from above. The manifest and events JSON are assembled by string templates,
 * with every string value passed through jsonQuoted.
 */
package io.devconsole.export

import io.devconsole.network.jsonQuoted
import io.devconsole.security.RedactionEngine
import io.devconsole.security.redactText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes an export as a zip of stored (uncompressed) entries: manifest.json, events.json with the notes,
 * attachments/<id> unless metadata only, and the request's extra entries. Summaries, tags and notes go
 * through [redactText] first.
 */
public class EventExportWriter(private val redaction: RedactionEngine) {
    /**
     * Refuses with ExceedsSizeLimit, creating nothing, when [estimateBytes] is over maxBytes. An IO failure
     * deletes the partial file and gives Unavailable.
     */
    public suspend fun writeAsync(request: ExportRequest): ExportResult {
        // The limit is checked before the filesystem is touched, so a refused export creates no
        // file or directory.
        if (estimateBytes(request) > request.maxBytes) return ExportResult.ExceedsSizeLimit
        val file = request.outputFile
        return try {
            withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                ZipOutputStream(file.outputStream().buffered()).use { zip ->
                    for ((name, bytes) in entries(request, System.currentTimeMillis())) {
                        // If the coroutine is cancelled between entries, this throws a
                        // CancellationException. The Throwable branch catches it, deletes the
                        // partial file and rethrows.
                        ensureActive()
                        // A STORED entry needs its size, compressed size and CRC set before its
                        // data is written.
                        zip.putNextEntry(ZipEntry(name).apply {
                            method = ZipEntry.STORED
                            size = bytes.size.toLong()
                            compressedSize = size
                            crc = CRC32().apply { update(bytes) }.value
                        })
                        zip.write(bytes)
                        zip.closeEntry()
                    }
                }
                ExportResult.Success(file)
            }
        } catch (e: IOException) {
            file.delete()
            ExportResult.Unavailable
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
    }

    /** Pure and deterministic upper bound of the written zip's size; writes nothing. */
    public fun estimateBytes(request: ExportRequest): Long =
        entries(request, Long.MAX_VALUE).sumOf { (name, bytes) -> ENTRY_HEADERS + 2L * name.toByteArray().size + bytes.size } + END_RECORD

    private fun entries(request: ExportRequest, generatedAtEpochMs: Long): List<Pair<String, ByteArray>> {
        val used = HashSet<String>()
        // Each character outside letters, digits, dot, underscore and hyphen becomes "_", and a
        // name made only of dots gets a "_" prefix. An empty id becomes attachments/_, and ids
        // "a/b" and "a:b" become attachments/a_b and attachments/a_b-2.
        val attachments = request.attachments.map { (id, bytes) ->
            val base = "attachments/" + id.replace(UNSAFE_NAME, "_").let { if (it.all { c -> c == '.' }) "_$it" else it }
            var name = base
            var n = 1
            // add returns false when the name is already taken. Because n starts at 1, the first
            // suffix tried is -2.
            while (!used.add(name)) name = "$base-${++n}"
            Triple(id, name, bytes)
        }
        val manifest = buildString {
            append("""{"sessionId":${jsonQuoted(request.sessionId)},"scope":${scopeJson(request.scope)},"metadataOnly":${request.metadataOnly}""")
            append(""","eventCount":${request.events.size},"attachments":[""")
            // Every attachment is listed with its size even when the export is metadata only, but
            // then its entry is null.
            attachments.joinTo(this, ",") { (id, name, bytes) ->
                """{"id":${jsonQuoted(id)},"sizeBytes":${bytes.size},"entry":${if (request.metadataOnly) "null" else jsonQuoted(name)}}"""
            }
            append("""],"generatedAtEpochMs":$generatedAtEpochMs}""")
        }
        // The note is null both when an event has no annotation and when its annotation is null.
        // Redacted tags are inserted unquoted as raw JSON text.
        val events = request.events.joinToString(",", "[", "]") { e ->
            """{"id":${jsonQuoted(e.id)},"sequence":${e.sequence},"wallTimeMs":${e.wallTimeMs},"monotonicNanos":${e.monoTimeNs},""" +
                """"severity":${e.severity},"pluginId":${jsonQuoted(e.pluginId)},"type":${jsonQuoted(e.type)},"summary":${jsonQuoted(redaction.redactText(e.summary))},""" +
                """"correlationId":${e.correlationId?.let(::jsonQuoted) ?: "null"},"tags":${redaction.redactText(e.tagsJson)},""" +
                """"attachmentId":${e.attachmentId?.let(::jsonQuoted) ?: "null"},"note":${request.annotations[e.id]?.let { jsonQuoted(redaction.redactText(it)) } ?: "null"}}"""
        }
        // Entries are ordered as manifest, events, then attachments (skipped when metadata only),
        // then extra entries in map order.
        return listOf("manifest.json" to manifest.toByteArray(), "events.json" to events.toByteArray()) +
            (if (request.metadataOnly) emptyList() else attachments.map { (_, name, bytes) -> name to bytes }) +
            request.extraEntries.map { (name, text) -> name to text.toByteArray() }
    }
}

/**
 * Each entry has a 30-byte local header and a 46-byte central directory header, and each header
 * carries the name, hence the name is counted twice. For manifest.json (13 bytes) with 200 bytes
 * of data, the estimate is 76 + 26 + 200 = 302 bytes.
 */
private const val ENTRY_HEADERS = 30L + 46L
/**
 * The end-of-central-directory record is 22 bytes when there is no archive comment.
 */
private const val END_RECORD = 22L
private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")

/**
 * Event ids are written in the iteration order of the scope's set.
 */
private fun scopeJson(scope: ExportScope): String = when (scope) {
    ExportScope.All -> """{"type":"All"}"""
    is ExportScope.EventIds -> """{"type":"EventIds","ids":[${scope.ids.joinToString(",") { jsonQuoted(it) }}]}"""
    is ExportScope.TimeRange -> """{"type":"TimeRange","fromWallTimeMs":${scope.fromWallTimeMs},"toWallTimeMs":${scope.toWallTimeMs}}"""
    ExportScope.Evidence -> """{"type":"Evidence"}"""
}
