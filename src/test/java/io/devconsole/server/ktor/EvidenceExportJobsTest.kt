/*
 * Drives the evidence, export and attachment routes of devConsoleModule against a live run "run-1"
 * that hostConfig builds. Each test signs in through the shared console helper, then calls routes
 * with the bearer, Origin and CSRF headers and checks status codes, JSON fields or zip entries.
 * Flags and the bug report go into the in-memory evidence store. Exports and attachment downloads
 * read the timeline, annotations, network transactions and attachment bytes held by the same
 * per-test config. exportZipEntries unpacks a download so a test can look up manifest.json,
 * events.json, attachments and network.har by entry name.
 */
package io.devconsole.server.ktor

import io.devconsole.network.BodyPreview
import io.devconsole.network.CapturedRequest
import io.devconsole.network.CapturedUrl
import io.devconsole.network.NetworkCapture
import io.devconsole.network.NetworkTransaction
import io.devconsole.storage.api.RedactionApplicability
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.devconsole.stubs.InMemoryEvidenceStore
import io.devconsole.stubs.InMemoryRunStorage
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The entries of an export zip, name to bytes. */
internal fun exportZipEntries(bytes: ByteArray): Map<String, ByteArray> = ZipInputStream(bytes.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
}

class EvidenceExportJobsTest {
    /**
     * 5,000 bytes cycling through a..z: index 0 gives 'a' and index 27 gives 27 % 26 = 1, so 'b'.
     * The export estimate test relies on this size.
     */
    private val attachment = ByteArray(5_000) { (it % 26 + 'a'.code).toByte() }

    /** Live run "run-1": evidence store, two timeline events (the first with attachment log-1) and the run storage behind it. */
    private fun hostConfig() = DevConsoleModuleConfig().apply {
        currentSessionId = { "run-1" }
        // The run starts at time 0. The attachment stored here is the only one the readers below
        // can serve, so any other id reads as missing.
        val runs = InMemoryRunStorage(StoredSession("run-1", 0))
        runs.putAttachment("log-1", attachment, RedactionApplicability.NOT_APPLICABLE)
        evidenceStore = InMemoryEvidenceStore()
        // The module never sees the run storage itself: it reaches bytes and metadata only through
        // these two lambdas, keyed by attachment id.
        attachmentReader = { runs.bytes(it) }
        attachmentMetadataReader = { runs.metadata(it) }
        // Only e1 refers to log-1, so an export manifest lists exactly one attachment while
        // events.json still holds both events.
        timeline.append(StoredEvent("e1", wallTimeMs = 1_000, monoTimeNs = 0, severity = 1, pluginId = "logs", type = "log", summary = "Saved log", attachmentId = "log-1"))
        timeline.append(StoredEvent("e2", wallTimeMs = 2_000, monoTimeNs = 0, severity = 1, pluginId = "ui", type = "tap", summary = "Tapped"))
    }

    private fun JsonElement.field(key: String): JsonElement = jsonObject.getValue(key)

    private suspend fun Console.evidence(s: Signed): JsonElement = get("/api/evidence", s).json()

    /**
     * The form sends the kind in lowercase and the answer reports it as TIMELINE. The id defaults
     * to e1, the event that carries the attachment.
     */
    private suspend fun Console.flag(s: Signed, id: String = "e1") =
        call(HttpMethod.Post, "/api/evidence", s, form = mapOf("kind" to "timeline", "id" to id))

    @Test
    fun evidenceFlagAndList() = console(hostConfig()) {
        val s = signIn()
        // A first flag answers 201 with a snapshot of the event and the applicability stored with
        // the attachment by putAttachment.
        val flagged = flag(s).apply { assertEquals(201, status.value) }.json()
        assertEquals("TIMELINE", flagged.jsonObject.string("kind"))
        assertEquals("e1", flagged.field("snapshot").jsonObject.string("id"))
        assertEquals("NOT_APPLICABLE", flagged.field("attachment").jsonObject.string("redactionApplicability"))
        val list = evidence(s)
        assertEquals(listOf("e1"), list.field("data").jsonArray.map { it.jsonObject.string("subjectId") })
        // totalCount is a JSON number; string() reads the primitive's content, so it compares as
        // the text "1".
        assertEquals("1", list.jsonObject.string("totalCount"))
    }

    @Test
    fun evidenceFlaggedTwiceConflicts() = console(hostConfig()) {
        val s = signIn()
        flag(s).assertAnswer(201)
        // Flagging a subject that is already flagged does not replace it; it is refused with 409
        // ALREADY_FLAGGED.
        flag(s).assertAnswer(409, "ALREADY_FLAGGED")
    }

    @Test
    fun evidenceUnflag() = console(hostConfig()) {
        val s = signIn()
        flag(s, "e1").assertAnswer(201)
        flag(s, "e2").assertAnswer(201)
        // The unflag route names the subject as kind and id in the path. Removing e1 leaves e2 in
        // the list.
        call(HttpMethod.Delete, "/api/evidence/timeline/e1", s).assertAnswer(200)
        assertEquals(listOf("e2"), evidence(s).field("data").jsonArray.map { it.jsonObject.string("subjectId") })
    }

    @Test
    fun evidenceClear() = console(hostConfig()) {
        val s = signIn()
        flag(s).assertAnswer(201)
        call(HttpMethod.Post, "/api/evidence/report", s, form = mapOf("summary" to "Crash")).assertAnswer(200)
        // Clearing empties the flagged list and also drops the saved report, which then reads as
        // JSON null rather than being absent.
        call(HttpMethod.Post, "/api/evidence/clear", s).assertAnswer(200)
        val list = evidence(s)
        assertEquals(0, list.field("data").jsonArray.size)
        assertEquals(JsonNull, list.field("report"))
    }

    @Test
    fun evidenceReportIsSaved() = console(hostConfig()) {
        val s = signIn()
        val form = mapOf("severity" to "critical", "summary" to "Checkout crashes", "expected" to "Receipt", "actual" to "Crash")
        // The severity goes in lowercase and comes back uppercase, both in the answer and in the
        // report saved for later listing.
        assertEquals("CRITICAL", call(HttpMethod.Post, "/api/evidence/report", s, form = form).json().jsonObject.string("severity"))
        val report = evidence(s).field("report").jsonObject
        assertEquals("Checkout crashes", report.string("summary"))
        assertEquals("Crash", report.string("actual"))
    }

    @Test
    fun exportEstimateCountsAttachments() = console(hostConfig()) {
        val s = signIn()
        val full = get("/api/export/estimate", s).json().jsonObject.string("estimatedBytes").toLong()
        val metadataOnly = get("/api/export/estimate?metadataOnly=true", s).json().jsonObject.string("estimatedBytes").toLong()
        // A metadata-only estimate leaves out attachment bytes but stays above zero. The full
        // estimate therefore exceeds it by at least the 5,000 attachment bytes.
        assertTrue(metadataOnly > 0 && full - metadataOnly >= attachment.size, "$full vs $metadataOnly")
    }

    @Test
    fun exportDownloadIsZipBundle() = console(hostConfig()) {
        // A note set on e1 before the export must show up as the "note" field of the first event
        // in events.json.
        config.annotations.setNote("e1", "see log")
        val request = CapturedRequest("GET", CapturedUrl("http://localhost:9/api/users"), emptyMap(), BodyPreview.None)
        // A transaction for run-1 with a request but no response. Its URL must still appear in
        // network.har.
        config.networkTransactions.record(NetworkTransaction("tx-1", "run-1", 1_000, 1_100, NetworkCapture(request, null, null)))
        val answer = call(HttpMethod.Post, "/api/export", signIn(), form = mapOf("scope" to "ALL"))
        assertEquals(200, answer.status.value)
        assertTrue(answer.headers[HttpHeaders.ContentDisposition].orEmpty().contains("devconsole-export.zip"))
        val entries = exportZipEntries(answer.bodyAsBytes())
        val manifest = Json.parseToJsonElement(entries.getValue("manifest.json").decodeToString())
        assertEquals("run-1", manifest.jsonObject.string("sessionId"))
        assertEquals("2", manifest.jsonObject.string("eventCount"))
        // Attachments are stored under attachments/ with their id as the entry name, and the
        // manifest points to that entry.
        assertEquals("attachments/log-1", manifest.field("attachments").jsonArray.single().jsonObject.string("entry"))
        val events = Json.parseToJsonElement(entries.getValue("events.json").decodeToString()).jsonArray.map { it.jsonObject }
        assertEquals(listOf("e1", "e2"), events.map { it.string("id") })
        assertEquals("see log", events.first().string("note"))
        assertContentEquals(attachment, entries.getValue("attachments/log-1"))
        assertTrue("http://localhost:9/api/users" in entries.getValue("network.har").decodeToString())
        assertTrue("server.json" in entries, entries.keys.toString())
    }

    @Test
    fun exportAboveMaxBytesIsRefused() = console(hostConfig()) {
        val s = signIn()
        val estimate = get("/api/export/estimate", s).json().jsonObject.string("estimatedBytes").toLong()
        // A limit one byte below the estimate is refused with 413, and the refusal echoes the
        // estimate. A limit equal to the estimate passes, so the bound is inclusive.
        val refused = call(HttpMethod.Post, "/api/export", s, form = mapOf("maxBytes" to "${estimate - 1}"))
        refused.assertAnswer(413, "EXPORT_TOO_LARGE")
        assertEquals(estimate.toString(), refused.json().jsonObject.string("estimatedBytes"))
        call(HttpMethod.Post, "/api/export", s, form = mapOf("maxBytes" to "$estimate")).assertAnswer(200)
    }

    @Test
    fun attachmentDownload() = console(hostConfig()) {
        val s = signIn()
        // The attachment route returns the raw bytes and reports the stored redaction
        // applicability in a header. An unknown id answers 404 NOT_FOUND.
        val answer = get("/api/attachments/log-1", s)
        assertContentEquals(attachment, answer.bodyAsBytes())
        assertEquals("NOT_APPLICABLE", answer.headers["X-DevConsole-Redaction-Applicability"])
        get("/api/attachments/missing", s).assertAnswer(404, "NOT_FOUND")
    }
}
