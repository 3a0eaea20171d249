/*
 * Covers sign-in, token lifecycle, session codes, principals, status, integrity, reports, audit,
 * the live stream and the request guards of devConsoleModule. Each test runs inside the console
 * helper, which mounts the module on the Ktor test engine with fresh SessionAuthority and
 * SessionCodeAuthority instances shared with the test. Tests reach into config, sessions and codes
 * to set state before calling routes, or to check what a route changed. The JSON helpers obj and
 * data unwrap an answer's object and its "data" array.
 */
package io.devconsole.server.ktor

import io.devconsole.security.RedactionPolicy
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionPolicy
import io.devconsole.state.FeatureFlag
import io.devconsole.state.FeatureFlagType
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SessionJobsTest {
    private suspend fun HttpResponse.obj(): JsonObject = json().jsonObject

    private fun JsonObject.data() = getValue("data").jsonArray.map { it.jsonObject }

    @Test
    fun dashboardFilesWithTheirContentTypes() = console {
        // The dashboard files are served without sign-in, each with a content type that starts
        // with the expected value.
        mapOf(
            "/" to "text/html", "/dashboard.js" to "text/javascript",
            "/dashboard.css" to "text/css", "/favicon.ico" to "image/webp",
        ).forEach { (path, type) ->
            val response = get(path, null)
            assertEquals(200, response.status.value, path)
            assertTrue(response.headers[HttpHeaders.ContentType].orEmpty().startsWith(type), path)
        }
    }

    @Test
    fun helloBeforeSignIn() = console(DevConsoleModuleConfig().apply { metadata = ServerMetadata("My \"App\"", 3) }) {
        val body = get("/api/hello", null).obj()
        assertEquals("auth_required", body.string("status"))
        assertEquals("3", body.string("protocolVersion"))
        assertEquals("My \"App\"", body.string("appDisplayName"))
    }

    @Test
    fun signInGivesTokensAndStreamCookie() = console {
        val response = exchange(codes.issueCode().code)
        response.assertAnswer(200)
        val body = response.obj()
        val token = body.string("accessToken")
        assertTrue(body.string("csrfToken").isNotEmpty() && body.getValue("expiresAtEpochMs").jsonPrimitive.long > 0)
        // Sign-in sets a devconsole_stream cookie whose value starts with the access token,
        // alongside the JSON tokens.
        assertTrue(response.headers.getAll(HttpHeaders.SetCookie).orEmpty().any { it.startsWith("devconsole_stream=$token") })
        get("/api/status", Signed(token, "")).assertAnswer(200)
        get("/api/status", null).assertAnswer(401, "AUTH_REQUIRED")
    }

    @Test
    fun sessionInfo() = console {
        get("/api/session", null).assertAnswer(401, "AUTH_REQUIRED")
        val body = exchange(codes.issueCode().code).obj()
        val signed = Signed(body.string("accessToken"), body.string("csrfToken"))
        // The session route reports the same expiry that the sign-in answer gave.
        assertEquals(body.string("expiresAtEpochMs"), get("/api/session", signed).obj().string("expiresAtEpochMs"))
    }

    @Test
    fun refreshReplacesTheToken() = console {
        val old = signIn()
        val response = call(HttpMethod.Post, "/api/session/refresh", old)
        response.assertAnswer(200)
        val body = response.obj()
        val fresh = Signed(body.string("accessToken"), body.string("csrfToken"))
        // Refresh issues a new token and revokes the old one, which then gets 401.
        assertNotEquals(old.token, fresh.token)
        get("/api/session", fresh).assertAnswer(200)
        get("/api/session", old).assertAnswer(401, "AUTH_REQUIRED")
        call(HttpMethod.Post, "/api/session/logout", fresh).assertAnswer(204)
    }

    @Test
    fun logoutEndsTheSession() = console {
        val signed = signIn()
        call(HttpMethod.Post, "/api/session/logout", signed).assertAnswer(204)
        get("/api/session", signed).assertAnswer(401, "AUTH_REQUIRED")
        // After logout the authority holds no principals at all.
        assertTrue(sessions.principals().isEmpty())
    }

    @Test
    fun stopRequestRunsTheStopHook() = console {
        val response = call(HttpMethod.Post, "/api/session/stop", signIn())
        response.assertAnswer(202)
        assertEquals("stop-requested", response.obj().string("status"))
        // The stop route runs the hook given to the module exactly once; the console helper counts
        // the calls.
        assertEquals(1, stopRequests)
    }

    @Test
    fun rotatedCodeReplacesTheOldOne() = console {
        val signed = signIn()
        val old = codes.issueCode().code
        // Rotating issues a new code and invalidates the code issued before it, so only the
        // rotated one can be exchanged.
        val rotated = call(HttpMethod.Post, "/api/session/code", signed).also { it.assertAnswer(200) }.obj().string("code")
        assertNotEquals(old, rotated)
        exchange(old).assertAnswer(401, "SESSION_CODE_INVALID")
        exchange(rotated).assertAnswer(200)
    }

    @Test
    fun principalsListAndRevoke() = console {
        val signed = signIn()
        val other = signIn()
        val ids = get("/api/principals", signed).obj().data().map { it.string("id") }
        // The principal id is read from the authority, because the sign-in answer carries only
        // tokens.
        val otherId = sessions.bearerSession("Bearer ${other.token}")!!.id
        assertEquals(2, ids.size)
        assertTrue(otherId in ids)
        // Revoking answers 204 and ends the other session at once. A second revoke answers 404,
        // and one principal remains.
        call(HttpMethod.Delete, "/api/principals/$otherId", signed).assertAnswer(204)
        get("/api/status", other).assertAnswer(401, "AUTH_REQUIRED")
        call(HttpMethod.Delete, "/api/principals/$otherId", signed).assertAnswer(404, "NOT_FOUND")
        assertEquals(1, get("/api/principals", signed).obj().data().size)
    }

    @Test
    fun integrityAndReset() = console(
        DevConsoleModuleConfig().apply {
            featureFlags = SessionFeatureFlags(listOf(FeatureFlag("beta", "", FeatureFlagType.BOOLEAN, "false", "local", true)))
        },
    ) {
        config.mockEngine.setEnabled(true)
        // A flag override and enabled mocks give reset something to undo. Reset disables mocks,
        // clears overrides, writes one audit event and sets lastResetAtEpochMs.
        config.featureFlags.override("beta", "true")
        val signed = signIn()
        val before = get("/api/integrity", signed).obj()
        assertEquals("true", before.string("mocksEnabled"))
        assertEquals(listOf("beta"), before.getValue("overriddenFlags").jsonArray.map { it.jsonPrimitive.content })
        val after = call(HttpMethod.Post, "/api/integrity/reset", signed).also { it.assertAnswer(200) }.obj()
        assertEquals("false", after.string("mocksEnabled"))
        assertTrue(after.getValue("overriddenFlags").jsonArray.isEmpty())
        assertEquals(1, after.getValue("auditEventCount").jsonPrimitive.content.toInt())
        assertNotEquals("null", after.string("lastResetAtEpochMs"))
        assertEquals("false", get("/api/integrity", signed).obj().string("mocksEnabled"))
    }

    @Test
    fun statusSdkHealthAndEndpoint() = console(
        DevConsoleModuleConfig().apply {
            metadata = ServerMetadata("Demo", captureCategories = listOf("network"))
            // The hosts are given out of order and come back sorted: a.example before b.example.
            composerAllowedHosts = setOf("b.example", "a.example")
            sdkHealth = { SdkHealthSnapshot(activeServerGenerations = 2) }
        },
    ) {
        val signed = signIn()
        val status = get("/api/status", signed).obj()
        assertEquals("Demo", status.getValue("app").jsonObject.string("appDisplayName"))
        // connectedPrincipals comes from the live sessions, which is 1 here, while
        // activeServerGenerations keeps the supplied value of 2.
        assertEquals("1", status.getValue("sdkHealth").jsonObject.string("connectedPrincipals"))
        val endpoint = get("/api/endpoint", signed).obj()
        // The test engine binds no socket, so the endpoint is JSON null.
        assertEquals("null", endpoint.getValue("endpoint").toString())
        assertEquals("""["a.example","b.example"]""", endpoint.getValue("composer").jsonObject.getValue("allowedHosts").toString())
        assertEquals("""["network"]""", endpoint.getValue("captureCategories").toString())
        // This route, like /api/status, fills in the live principal count and keeps the supplied generations.
        val health = get("/api/sdk-health", signed).obj()
        assertEquals("1", health.string("connectedPrincipals"))
        assertEquals("2", health.string("activeServerGenerations"))
    }

    @Test
    fun reportDownloadAndItsRateLimit() = console {
        config.timeline.append(StoredEvent(id = "e1", wallTimeMs = 1, monoTimeNs = 1, severity = 4, pluginId = "app", type = "log", summary = "hi"))
        val signed = signIn()
        val first = get("/api/report", signed)
        first.assertAnswer(200)
        assertTrue(first.headers[HttpHeaders.ContentDisposition].orEmpty().contains("devconsole-report.json"))
        assertEquals(1, first.obj().getValue("timeline").jsonArray.size)
        // The first report plus four more make five allowed; the sixth answers 429. A fresh
        // sign-in gets its own allowance.
        repeat(4) { get("/api/report", signed).assertAnswer(200) }
        get("/api/report", signed).assertAnswer(429, "RATE_LIMITED")
        get("/api/report", signIn()).assertAnswer(200)
    }

    @Test
    fun storedRunsNewestFirst() = console(
        DevConsoleModuleConfig().apply { sessionsProvider = { listOf(StoredSession("old", 1), StoredSession("new", 5)) } },
    ) {
        // Runs come back sorted by start time, newest first: 5 before 1.
        val runs = get("/api/sessions", signIn()).obj().data()
        assertEquals(listOf("new", "old"), runs.map { it.string("id") })
    }

    @Test
    fun auditLogShowsRedactedMutation() = console(
        DevConsoleModuleConfig().apply {
            // The policy key "Enabled" differs in case from the audit parameter "enabled", which
            // the test still expects to be redacted.
            redactionPolicy = RedactionPolicy(setOf("Enabled"))
            mocksEditable = true
        },
    ) {
        val signed = signIn()
        call(HttpMethod.Put, "/api/mocks-enabled", signed, body = "true").assertAnswer(200)
        val event = get("/api/audit", signed).obj().data().single()
        assertEquals("mock.enabled", event.string("commandType"))
        assertEquals("SUCCESS", event.string("result"))
        assertEquals("[REDACTED]", event.getValue("parameters").jsonObject.string("enabled"))
    }

    @Test
    fun liveStreamWelcomesForwardsAndClosesOnRevocation() = console {
        val signed = signIn()
        val id = sessions.bearerSession("Bearer ${signed.token}")!!.id
        // config returns a client copy with WebSockets installed; the console's own client stays
        // unchanged.
        val ws = client.config { install(WebSockets) }
        withTimeout(10_000) {
            ws.webSocket("/api/stream", { header(HttpHeaders.Authorization, "Bearer ${signed.token}") }) {
                send(Frame.Text("""{"type":"client.hello"}"""))
                val welcome = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject
                assertEquals("server.welcome", welcome.string("type"))
                // No replay: publish until the stream's collector has subscribed.
                val publisher = launch { while (true) { config.streamHub.publish("""{"kind":"probe"}"""); delay(50) } }
                val event = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject
                publisher.cancel()
                assertEquals("server.stream.event", event.string("type"))
                assertEquals("probe", event.getValue("event").jsonObject.string("kind"))
                // Revoking the principal that owns the stream closes it from the server side.
                call(HttpMethod.Delete, "/api/principals/$id", signed).assertAnswer(204)
                // Drains frames until the server closes, so the close reason is available to read.
                for (frame in incoming) Unit
                assertEquals("AUTH_REVOKED", closeReason.await()?.message)
            }
        }
    }

    @Test
    fun sessionCodeExchangeRules() {
        console {
            exchange("WRONGCODE1").assertAnswer(401, "SESSION_CODE_INVALID")
            val code = codes.issueCode().code
            // Codes are case sensitive and single use: the lowercase form and a second exchange
            // are both refused.
            exchange(code.lowercase()).assertAnswer(401, "SESSION_CODE_INVALID")
            exchange(code).assertAnswer(200)
            exchange(code).assertAnswer(401, "SESSION_CODE_INVALID")
        }
        // With a 1 ms TTL and a 20 ms sleep, the code has expired and answers 410 rather than 401.
        console(codeTtlMs = 1) {
            val code = codes.issueCode().code
            Thread.sleep(20)
            exchange(code).assertAnswer(410, "SESSION_CODE_EXPIRED")
        }
    }

    @Test
    fun sessionLimitFreesOnLogout() = console(policy = SessionPolicy(1)) {
        val first = signIn()
        val code = codes.issueCode().code
        // With a limit of one session the exchange is refused, but the code is not used up, so it
        // succeeds after logout frees the slot.
        exchange(code).assertAnswer(429, "SESSION_LIMIT_REACHED")
        call(HttpMethod.Post, "/api/session/logout", first).assertAnswer(204)
        exchange(code).assertAnswer(200)
    }

    @Test
    fun mutationsRefuseBadCsrfAndOrigin() = console {
        val signed = signIn()
        call(HttpMethod.Post, "/api/session/stop", signed, csrf = null).assertAnswer(403, "CSRF_INVALID")
        call(HttpMethod.Post, "/api/session/stop", signed, origin = "http://evil.example").assertAnswer(403, "ORIGIN_REJECTED")
        call(HttpMethod.Post, "/api/session/stop", signed, origin = null).assertAnswer(403, "ORIGIN_REJECTED")
        call(HttpMethod.Post, "/api/integrity/reset", signed, csrf = "x").assertAnswer(403, "CSRF_INVALID")
        // An Origin on another port counts as a CSRF failure here, not an ORIGIN_REJECTED one.
        call(HttpMethod.Post, "/api/integrity/reset", signed, origin = "http://localhost:1").assertAnswer(403, "CSRF_INVALID")
        call(HttpMethod.Post, "/api/session/refresh", signed, csrf = "x").assertAnswer(403, "CSRF_INVALID")
        assertEquals(0, stopRequests)
        // The audit log holds five REJECTED entries for these six refusals, so not every refused
        // route adds an audit event. The stop hook never ran and the session stays valid.
        assertEquals(List(5) { CommandAuditResult.REJECTED }, config.commandAuditLog.events().map { it.result })
        get("/api/session", signed).assertAnswer(200)
    }

    @Test
    fun hostCheckFollowsAllowedHosts() = console {
        // Overrides the default Host header. Adding "evil.example" to allowedHosts later admits
        // the host even with port 8080 attached.
        suspend fun hello() = client.get("/api/hello") { header(HttpHeaders.Host, "evil.example:8080") }
        hello().assertAnswer(403, "HOST_REJECTED")
        config.allowedHosts += "evil.example"
        hello().assertAnswer(200)
    }

    @Test
    fun categoryGateOnState() = console {
        val signed = signIn()
        // Metadata is read per request: listing only "network" blocks the state category, and the
        // default metadata lets the request through to a 404 for the unknown key.
        config.metadata = ServerMetadata(captureCategories = listOf("network"))
        get("/api/state/app", signed).assertAnswer(403, "CATEGORY_DISABLED")
        config.metadata = ServerMetadata()
        get("/api/state/app", signed).assertAnswer(404, "NOT_FOUND")
    }
}
