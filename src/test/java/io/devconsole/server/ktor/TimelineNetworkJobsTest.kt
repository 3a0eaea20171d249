/*
 * Tests for the timeline, network-capture, retained-capture, export and resend endpoints. event()
 * and tx() build stored events and transactions with fixed contents, and each test appends them to
 * config.timeline or config.networkTransactions before calling the routes. Every transaction
 * carries a bearer Authorization header, an Accept header, a JSON response and the correlation id
 * "corr-" plus its own id. Paging tests follow nextCursor from one page to the next, and forged()
 * alters a cursor to check that tampered cursors are refused. Resend tests send to a local
 * ComposerTestTarget, whose hits list shows what actually arrived.
 */
package io.devconsole.server.ktor

import io.devconsole.network.BodyPreview
import io.devconsole.network.CapturedRequest
import io.devconsole.network.CapturedResponse
import io.devconsole.network.CapturedUrl
import io.devconsole.network.NetworkCapture
import io.devconsole.network.NetworkTransaction
import io.devconsole.storage.api.RedactionApplicability
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.devconsole.stubs.InMemoryRetainedCaptures
import io.devconsole.stubs.InMemoryRunStorage
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TimelineNetworkJobsTest {
    /**
     * Every event gets wallTimeMs 1_000 unless a time is given, so the paging tests rely on append
     * order to decide the order of tied events.
     */
    private fun event(id: String, pluginId: String, type: String, wallTimeMs: Long = 1_000, correlationId: String? = null) =
        StoredEvent(id = id, wallTimeMs = wallTimeMs, monoTimeNs = 0, severity = 1, pluginId = pluginId, type = type, summary = "$type $id", correlationId = correlationId)

    /**
     * Each transaction ends 100 ms after it starts and belongs to session "current". The secret
     * Authorization value lets the curl and HAR tests check that it is redacted.
     */
    private fun tx(id: String, startedAt: Long, url: String = "http://127.0.0.1:9/api/users?page=1", method: String = "GET", body: BodyPreview = BodyPreview.None) =
        NetworkTransaction(
            id, "current", startedAt, startedAt + 100,
            NetworkCapture(
                CapturedRequest(method, CapturedUrl(url), mapOf("Authorization" to "Bearer secret-token", "Accept" to "application/json"), body, "corr-$id"),
                CapturedResponse(200, mapOf("Content-Type" to "application/json"), BodyPreview.Text("""[{"id":1}]""")),
                failure = null,
            ),
        )

    /**
     * Reads the "id" of each row in "data", in the order the answer gives them.
     */
    private fun JsonObject.ids(): List<String> = getValue("data").jsonArray.map { it.jsonObject.string("id") }

    private fun JsonObject.nextCursor(): String = getValue("page").jsonObject.string("nextCursor")

    /** The cursor with its payload's last number raised by one and the original signature kept. */
    private fun forged(cursor: String): String {
        // The cursor is treated as a base64url payload, a dot and a signature, and only the
        // payload is decoded.
        val payload = String(Base64.getUrlDecoder().decode(cursor.substringBefore('.')))
        // The last colon-separated part must parse as a Long, or toLong throws. For example, a
        // payload "a:b:41" becomes "a:b:42".
        val raised = payload.substringBeforeLast(':') + ":" + (payload.substringAfterLast(':').toLong() + 1)
        // The payload is re-encoded without padding and the old signature is appended unchanged,
        // so the signature no longer matches the payload.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raised.toByteArray()) + "." + cursor.substringAfter('.')
    }

    @Test
    fun timelineFiltersAndPagesWithNextCursor() = console {
        listOf(event("e1", "net", "http"), event("e2", "ui", "tap"), event("e3", "net", "http"), event("e4", "net", "ws"))
            .forEach { config.timeline.append(it) }
        val s = signIn()
        val first = get("/api/timeline?pluginId=net&type=http&limit=1", s).json().jsonObject
        assertEquals(listOf("e1"), first.ids())
        // hasMore is true because e3 still matches the filters.
        assertEquals("true", first.getValue("page").jsonObject.string("hasMore"))
        // The second page keeps the same filters and resumes after e1. It holds only e3, so
        // hasMore is false.
        val second = get("/api/timeline?pluginId=net&type=http&limit=1&cursor=${first.nextCursor()}", s).json().jsonObject
        assertEquals(listOf("e3"), second.ids())
        assertEquals("false", second.getValue("page").jsonObject.string("hasMore"))
        // Without the type filter, net matches e1, e3 and e4, listed in reverse order under
        // sort=desc.
        assertEquals(listOf("e4", "e3", "e1"), get("/api/timeline?pluginId=net&sort=desc", s).json().jsonObject.ids())
    }

    @Test
    fun modifiedCursorsAreRefused() = console {
        listOf(event("e1", "net", "http"), event("e2", "net", "http")).forEach { config.timeline.append(it) }
        (1L..3L).forEach { config.networkTransactions.record(tx("tx-$it", it * 1_000)) }
        val s = signIn()
        val timelineCursor = get("/api/timeline?limit=1", s).json().jsonObject.nextCursor()
        get("/api/timeline?limit=1&cursor=$timelineCursor", s).assertAnswer(200)
        get("/api/timeline?limit=1&cursor=${forged(timelineCursor)}", s).assertAnswer(400, "VALIDATION_FAILED")
        get("/api/timeline?limit=1&sort=desc&cursor=$timelineCursor", s).assertAnswer(400, "VALIDATION_FAILED")
        // The network list refuses a forged cursor in the same way as the timeline.
        val networkCursor = get("/api/network?limit=1", s).json().jsonObject.nextCursor()
        get("/api/network?limit=1&cursor=$networkCursor", s).assertAnswer(200)
        get("/api/network?limit=1&cursor=${forged(networkCursor)}", s).assertAnswer(400, "VALIDATION_FAILED")
    }

    @Test
    fun eventNoteIsSavedAndExported() = console {
        config.timeline.append(event("e1", "net", "http"))
        val s = signIn()
        call(HttpMethod.Put, "/api/timeline/e1/note", s, body = "Flaky on Wi-Fi").assertAnswer(200)
        // A note on an unknown event id is answered with 404.
        call(HttpMethod.Put, "/api/timeline/missing/note", s, body = "x").assertAnswer(404, "NOT_FOUND")
        val zip = call(HttpMethod.Post, "/api/export", s, form = mapOf("scope" to "ALL"))
        assertEquals(200, zip.status.value)
        // The note must appear in events.json inside the exported zip.
        val events = kotlinx.serialization.json.Json.parseToJsonElement(exportZipEntries(zip.bodyAsBytes()).getValue("events.json").decodeToString())
        assertEquals("Flaky on Wi-Fi", events.jsonArray.single().jsonObject.string("note"))
    }

    @Test
    fun retainedCapturesOfOneRun() = console {
        // The run storage holds attachment log-1 with redaction APPLIED, and
        // attachmentMetadataReader is the route's way to look up that metadata.
        val runs = InMemoryRunStorage(StoredSession("run-1", 0))
        runs.putAttachment("log-1", "log".toByteArray(), RedactionApplicability.APPLIED)
        config.retainedCaptures = InMemoryRetainedCaptures().apply {
            add(event("r1", "logs", "log").copy(sessionId = "run-1", attachmentId = "log-1"))
            // r2 belongs to run-2, so the sessionId filter must drop it. r1 links to log-1 through
            // its attachmentId.
            add(event("r2", "logs", "log").copy(sessionId = "run-2"))
        }
        config.attachmentMetadataReader = { runs.metadata(it) }
        val body = get("/api/retained?sessionId=run-1", signIn()).json().jsonObject
        val row = body.getValue("data").jsonArray.single().jsonObject
        assertEquals("r1", row.string("id"))
        assertEquals("APPLIED", row.getValue("attachment").jsonObject.string("redactionApplicability"))
    }

    @Test
    fun networkListPagesNewestFirst() = console {
        (1L..4L).forEach { config.networkTransactions.record(tx("tx-$it", it * 1_000)) }
        val s = signIn()
        val first = get("/api/network?limit=2", s).json().jsonObject
        // The transactions start at 1_000 to 4_000 ms, and the newest start comes first, so the
        // second page holds tx-2 and tx-1 with hasMore false.
        assertEquals(listOf("tx-4", "tx-3"), first.ids())
        val second = get("/api/network?limit=2&cursor=${first.nextCursor()}", s).json().jsonObject
        assertEquals(listOf("tx-2", "tx-1"), second.ids())
        assertEquals("false", second.getValue("page").jsonObject.string("hasMore"))
    }

    @Test
    fun networkDetail() = console {
        config.networkTransactions.record(tx("tx-1", 1_000))
        val s = signIn()
        val detail = get("/api/network/tx-1", s).json().jsonObject
        // Headers that are not secret come back in the detail as they were recorded.
        assertEquals("application/json", detail.getValue("request").jsonObject.getValue("headers").jsonObject.string("Accept"))
        assertEquals("""[{"id":1}]""", detail.getValue("response").jsonObject.string("body"))
        get("/api/network/nope", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun networkCurlRedactsCredentials() = console {
        config.networkTransactions.record(tx("tx-1", 1_000))
        val curl = get("/api/network/tx-1/curl", signIn()).bodyAsText()
        // The command starts with the method and the quoted URL.
        assertTrue(curl.startsWith("curl -X GET 'http://127.0.0.1:9/api/users?page=1'"), curl)
        assertTrue("'Authorization: [REDACTED]'" in curl, curl)
        // The token must be absent from the whole command, not only from the Authorization line.
        assertFalse("secret-token" in curl, curl)
    }

    @Test
    fun networkRelatedEvents() = console {
        // The transaction runs from 100_000 to 100_100 ms.
        config.networkTransactions.record(tx("tx-1", 100_000))
        config.timeline.append(event("near", "net", "http", wallTimeMs = 100_050))
        config.timeline.append(event("linked", "ui", "tap", wallTimeMs = 500_000, correlationId = "corr-tx-1"))
        config.timeline.append(event("far", "ui", "tap", wallTimeMs = 500_000))
        // near has no correlation id and is expected by time, since 100_050 lies inside the
        // transaction. linked is far off in time but shares corr-tx-1. far matches neither, so it
        // must be left out.
        assertEquals(listOf("near", "linked"), get("/api/network/tx-1/events", signIn()).json().jsonObject.ids())
    }

    @Test
    fun networkHarExport() = console {
        config.networkTransactions.record(tx("tx-1", 1_000))
        val log = get("/api/network-export/har", signIn()).json().jsonObject.getValue("log").jsonObject
        // The HAR log must have version "1.2" and must redact the Authorization header, just as
        // curl does.
        assertEquals("1.2", log.string("version"))
        val request = log.getValue("entries").jsonArray.single().jsonObject.getValue("request").jsonObject
        assertEquals("http://127.0.0.1:9/api/users?page=1", request.string("url"))
        val auth = request.getValue("headers").jsonArray.map { it.jsonObject }.single { it.string("name") == "Authorization" }
        assertEquals("[REDACTED]", auth.string("value"))
    }

    @Test
    fun networkPostmanExport() = console {
        config.networkTransactions.record(tx("tx-1", 1_000))
        val doc = get("/api/network-export/postman", signIn()).json().jsonObject
        // The Postman schema must point at a v2.1.0 collection.
        assertTrue(doc.getValue("info").jsonObject.string("schema").endsWith("v2.1.0/collection.json"))
        val request = doc.getValue("item").jsonArray.single().jsonObject.getValue("request").jsonObject
        assertEquals("GET", request.string("method"))
        assertEquals("http://127.0.0.1:9/api/users?page=1", request.getValue("url").jsonObject.string("raw"))
    }

    @Test
    fun resendReachesTargetAndRecordsCapture() = ComposerTestTarget().use { target ->
        console {
            config.composerEnabled = true
            config.composerAllowedHosts = setOf("127.0.0.1")
            config.networkTransactions.record(tx("tx-1", 1_000, "http://127.0.0.1:${target.port}/orders", "POST", BodyPreview.Text("qty=2")))
            val answer = call(HttpMethod.Post, "/api/network/tx-1/resend", signIn())
            assertEquals(200, answer.json().jsonObject.getValue("response").jsonObject.string("statusCode").toInt())
            // Each hit records the method, the path and the body, so this proves the recorded body
            // "qty=2" was sent again.
            assertEquals(listOf("POST /orders qty=2"), target.hits)
            // The resend is recorded as a new transaction with another id, and single fails unless
            // exactly one such transaction exists.
            val resent = config.networkTransactions.all().single { it.id != "tx-1" }
            assertEquals(200, resent.capture.response?.statusCode)
        }
    }

    @Test
    fun resendIsRefusedWhileComposerDisabled() = ComposerTestTarget().use { target ->
        console {
            // composerEnabled keeps its default here, and the test expects that default to refuse
            // resends. The host is allowed, so only the disabled composer can cause the 403, and
            // the empty hits list shows nothing was sent.
            config.composerAllowedHosts = setOf("127.0.0.1")
            config.networkTransactions.record(tx("tx-1", 1_000, "http://127.0.0.1:${target.port}/orders"))
            call(HttpMethod.Post, "/api/network/tx-1/resend", signIn()).assertAnswer(403, "COMPOSER_DISABLED")
            assertEquals(emptyList(), target.hits)
        }
    }
}
