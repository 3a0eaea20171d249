/*
 * Exercises the composer endpoints through the console test harness. The tests cover redaction in
 * stored collections and curl imports, rejection of malformed imports, and execution against a
 * real loopback server. ComposerTestTarget is that server: it records every request it receives so
 * the tests can check what actually arrived. The execution tests check the answer, the target's
 * record and the capture stored in the network transactions together.
 */
package io.devconsole.server.ktor

import com.sun.net.httpserver.HttpServer
import io.devconsole.composer.ComposerCollection
import io.devconsole.composer.ComposerRequest
import io.devconsole.composer.InMemoryComposerCollectionStore
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * A loopback HTTP target recording "METHOD /path body" per request; /redirect answers 302 to
 * http://localhost:<port>/final, every other path 200 "ok".
 */
internal class ComposerTestTarget : AutoCloseable {
    /**
     * Each hit is "METHOD /path body", trimmed so a request with no body gives "GET /redirect".
     */
    val hits = CopyOnWriteArrayList<String>()
    val headers = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Port 0 lets the system choose a free port, read back through port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            hits += "${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestBody.readBytes().decodeToString()}".trim()
            // Repeated header values are joined with ", ". Names keep the JDK server's
            // normalisation, so X-Test is seen as X-test.
            headers += exchange.requestHeaders.mapValues { it.value.joinToString(", ") }
            val redirect = exchange.requestURI.path == "/redirect"
            // The redirect points at the host name localhost, which differs from the allowed
            // 127.0.0.1.
            if (redirect) exchange.responseHeaders.add("Location", "http://localhost:$port/final")
            val out = "ok".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(if (redirect) 302 else 200, out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        server.start()
    }

    /**
     * stop(0) closes the server without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}

class ComposerJobsTest {
    private fun composerConfig() = DevConsoleModuleConfig().apply {
        composerEnabled = true
        composerAllowedHosts = setOf("127.0.0.1")
    }

    @Test
    fun collectionsAreListedRedacted() = console(
        DevConsoleModuleConfig().apply {
            // The stored request has a Cookie header, which the listing must mask, and an Accept
            // header, which it must pass unchanged.
            composerCollections = InMemoryComposerCollectionStore(
                listOf(ComposerCollection("c1", "Login", ComposerRequest("POST", "http://127.0.0.1:9/login", mapOf("Cookie" to "sid=abcdef", "Accept" to "text/plain")))),
            )
        },
    ) {
        val item = get("/api/composer/collections", signIn()).json().jsonObject.getValue("data").jsonArray.single().jsonObject
        assertEquals("Login", item.string("name"))
        val headers = item.getValue("request").jsonObject.getValue("headers").jsonObject
        assertEquals("[REDACTED]", headers.string("Cookie"))
        assertEquals("text/plain", headers.string("Accept"))
    }

    @Test
    fun curlImportGivesRedactedRequest() = console {
        // Mixes single-quoted and double-quoted arguments and uses --data-raw, all of which the
        // import must parse.
        val command = """curl -X PUT 'http://127.0.0.1:9/items?id=1' -H 'Authorization: Bearer abcd1234' -H "Accept: application/json" --data-raw '{"a":1}'"""
        val request = call(HttpMethod.Post, "/api/composer/import", signIn(), body = command).json().jsonObject
        assertEquals("PUT", request.string("method"))
        assertEquals("http://127.0.0.1:9/items?id=1", request.string("url"))
        val headers = request.getValue("headers").jsonObject
        assertEquals("[REDACTED]", headers.string("Authorization"))
        assertEquals("application/json", headers.string("Accept"))
        assertEquals("""{"a":1}""", request.string("body"))
    }

    @Test
    fun curlImportRefusesMalformedCommands() = console {
        val s = signIn()
        // An unterminated quote and a command other than curl must both be refused with a
        // validation error.
        call(HttpMethod.Post, "/api/composer/import", s, body = "curl 'http://127.0.0.1:9/items").assertAnswer(400, "VALIDATION_FAILED")
        call(HttpMethod.Post, "/api/composer/import", s, body = "wget http://127.0.0.1:9/items").assertAnswer(400, "VALIDATION_FAILED")
    }

    @Test
    fun executeSendsToTargetAndRecordsCapture() = ComposerTestTarget().use { target ->
        console(composerConfig()) {
            val form = mapOf(
                "method" to "post", "url" to "http://127.0.0.1:${target.port}/echo",
                "headers" to "X-Test: yes\nAuthorization: Bearer abcd1234", "body" to "hello", "bodyType" to "TEXT",
            )
            val answer = call(HttpMethod.Post, "/api/composer/execute", signIn(), form = form).json().jsonObject
            assertEquals("200", answer.getValue("response").jsonObject.string("statusCode"))
            assertEquals(listOf("POST /echo hello"), target.hits)
            // The lowercase "t" matches the JDK server's normalised header name.
            assertEquals("yes", target.headers.single()["X-test"])
            // The target received the real header, while the stored capture holds the masked
            // value.
            val capture = config.networkTransactions.all().single().capture
            assertEquals("[REDACTED]", capture.request.headers["Authorization"])
            assertEquals(200, capture.response?.statusCode)
        }
    }

    @Test
    fun executeRefusesUnlistedHostAndRedirectToIt() = ComposerTestTarget().use { target ->
        console(composerConfig()) {
            val s = signIn()
            call(HttpMethod.Post, "/api/composer/execute", s, form = mapOf("method" to "GET", "url" to "http://localhost:${target.port}/final"))
                .assertAnswer(403, "COMPOSER_HOST_REJECTED")
            // A refused host must produce no request at all.
            assertEquals(emptyList(), target.hits)
            call(HttpMethod.Post, "/api/composer/execute", s, form = mapOf("method" to "GET", "url" to "http://127.0.0.1:${target.port}/redirect"))
                .assertAnswer(403, "COMPOSER_HOST_REJECTED")
            // The first request reaches the allowed target, which answers 302. Following the
            // redirect to localhost is refused, so no "/final" hit appears.
            assertEquals(listOf("GET /redirect"), target.hits)
        }
    }
}
