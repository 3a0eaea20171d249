/*
 * Covers the mock rule, capture rule and mock switch routes, plus the refusals tied to edit
 * switches and capture categories. editable() turns on both edit switches, and rule() builds the
 * smallest valid mock form. Tests create rules over HTTP, then check the JSON answers and the
 * config's mockEngine and captureRules directly, so the routes and the engine must agree.
 * Mutations go through the console helper with bearer, Origin and CSRF headers; one test changes
 * the CSRF header on purpose.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MockRuleJobsTest {
    private fun editable() = DevConsoleModuleConfig().apply { mocksEditable = true; captureRulesEditable = true }

    /**
     * Priority defaults to 1, status to 200, and the path regex ".*" matches any path. Rules built
     * with the same priority and overlapping paths therefore conflict.
     */
    private fun rule(id: String, priority: Int = 1, path: String = ".*") =
        mapOf("id" to id, "priority" to "$priority", "status" to "200", "path" to path)

    @Test
    fun upsertThenListMockRule() = console(editable()) {
        val s = signIn()
        // "get" is stored as GET, and the header line "X-A: 1" is parsed into a map. delayMs 5
        // wraps the static response in a DELAY action, as the expected JSON shows.
        val form = mapOf(
            "id" to "r1", "priority" to "2", "status" to "418", "method" to "get", "path" to "/a/.*",
            "body" to "hi", "headers" to "X-A: 1", "delayMs" to "5", "scope" to "PERSISTENT",
        )
        val created = call(HttpMethod.Post, "/api/mocks", s, form = form)
        created.assertAnswer(201)
        // A create answers with only the rule id and its status code. The full rule is read back
        // from the list route.
        assertEquals("""{"id":"r1","statusCode":418}""", created.bodyAsText())
        // trimMargin strips the "|" prefixes. The text is compared as parsed JSON, so the line
        // breaks between tokens do not matter.
        val expected = """{"id":"r1","priority":2,"method":"GET","scheme":null,"host":null,"path":"/a/.*","scope":"PERSISTENT",
            |"enabled":true,"action":{"type":"DELAY","delayMs":5,"action":{"type":"STATIC_RESPONSE","statusCode":418,"body":"hi",
            |"headers":{"X-A":"1"}}},"sourceBodySnapshot":null,"stats":{"hits":0,"lastHitEpochMs":null}}""".trimMargin()
        val list = get("/api/mocks", s).json().jsonObject
        assertEquals("true", list.string("editable"))
        assertEquals(Json.parseToJsonElement(expected), list.getValue("data").jsonArray.single())
    }

    @Test
    fun enableOneMockRule() = console(editable()) {
        val s = signIn()
        call(HttpMethod.Post, "/api/mocks", s, form = rule("r1")).assertAnswer(201)
        // A JSON string "false" is accepted as well as a bare boolean. An unknown rule id answers
        // 400 VALIDATION_FAILED, not 404.
        call(HttpMethod.Put, "/api/mocks/r1/enabled", s, body = "\"false\"").assertAnswer(200)
        assertFalse(config.mockEngine.rules().single().enabled)
        call(HttpMethod.Put, "/api/mocks/other/enabled", s, body = "true").assertAnswer(400, "VALIDATION_FAILED")
    }

    @Test
    fun deleteMockRule() = console(editable()) {
        val s = signIn()
        call(HttpMethod.Post, "/api/mocks", s, form = rule("r1")).assertAnswer(201)
        call(HttpMethod.Delete, "/api/mocks/r1", s).assertAnswer(200)
        assertTrue(config.mockEngine.rules().isEmpty())
        call(HttpMethod.Delete, "/api/mocks/r1", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun mocksSwitchStatusAndSet() = console(editable()) {
        val s = signIn()
        // Mocks start disabled. PUT answers with the new state, and uppercase "TRUE" is refused,
        // leaving the state at true.
        assertEquals("""{"enabled":false}""", get("/api/mocks-enabled", s).bodyAsText())
        assertEquals("""{"enabled":true}""", call(HttpMethod.Put, "/api/mocks-enabled", s, body = "true").bodyAsText())
        assertEquals("""{"enabled":true}""", get("/api/mocks-enabled", s).bodyAsText())
        call(HttpMethod.Put, "/api/mocks-enabled", s, body = "TRUE").assertAnswer(400, "VALIDATION_FAILED")
        assertTrue(config.mockEngine.isEnabled())
    }

    @Test
    fun disableAllMocks() = console(editable()) {
        config.mockEngine.setEnabled(true)
        val s = signIn()
        // A wrong CSRF token is refused before the switch is touched, so mocks stay enabled until
        // the valid request that follows.
        call(HttpMethod.Post, "/api/mocks-disable-all", s, csrf = "x").assertAnswer(403, "CSRF_INVALID")
        assertTrue(config.mockEngine.isEnabled())
        assertEquals("""{"enabled":false}""", call(HttpMethod.Post, "/api/mocks-disable-all", s).bodyAsText())
        assertFalse(config.mockEngine.isEnabled())
    }

    /** Same priority and overlapping matchers conflict; another priority or a disabled rule does not. */
    @Test
    fun conflictsListOnlyEnabledOverlappingRules() = console(editable()) {
        val s = signIn()
        // Rules a (".*") and b ("/x") overlap at priority 1. Rule c has another priority, and d is
        // disabled below, so only the pair a and b is listed.
        listOf(rule("a"), rule("b", path = "/x"), rule("c", priority = 2, path = "/x"), rule("d", path = "/x")).forEach {
            call(HttpMethod.Post, "/api/mocks", s, form = it).assertAnswer(201)
        }
        call(HttpMethod.Put, "/api/mocks/d/enabled", s, body = "false").assertAnswer(200)
        assertEquals("""{"data":[{"first":"a","second":"b"}]}""", get("/api/mocks-conflicts", s).bodyAsText())
    }

    @Test
    fun upsertRefusesInvalidPathRegexAndBadId() = console(editable()) {
        val s = signIn()
        // "([" is not a valid regex and an id starting with "-" is refused. Neither request stores
        // anything.
        call(HttpMethod.Post, "/api/mocks", s, form = rule("r1", path = "([")).assertAnswer(400, "VALIDATION_FAILED")
        call(HttpMethod.Post, "/api/mocks", s, form = rule("-r1")).assertAnswer(400, "VALIDATION_FAILED")
        assertTrue(config.mockEngine.rules().isEmpty())
    }

    @Test
    fun mocksCategoryOffRefusesAfterAuth() = console(editable().apply { metadata = ServerMetadata(captureCategories = listOf("state")) }) {
        val s = signIn()
        get("/api/mocks", null).assertAnswer(401, "AUTH_REQUIRED")
        val refused = get("/api/mocks", s)
        refused.assertAnswer(403, "CATEGORY_DISABLED")
        assertEquals("mocks", refused.json().jsonObject.string("category"))
    }

    @Test
    fun upsertThenListCaptureRule() = console(editable()) {
        val s = signIn()
        // The method is uppercased on the way in, and enabled "false" is kept in the stored rule.
        val form = mapOf("id" to "c1", "host" to "api.example.com", "method" to "get", "pathPrefix" to "/v1", "enabled" to "false")
        val created = call(HttpMethod.Post, "/api/capture-rules", s, form = form)
        created.assertAnswer(201)
        val expected = Json.parseToJsonElement(
            """{"id":"c1","host":"api.example.com","method":"GET","pathPrefix":"/v1","enabled":false}""",
        )
        assertEquals(expected, created.json())
        assertEquals(expected, get("/api/capture-rules", s).json().jsonObject.getValue("data").jsonArray.single())
        // A path prefix without a leading slash is refused even when every other field is valid.
        call(HttpMethod.Post, "/api/capture-rules", s, form = form + ("pathPrefix" to "v1")).assertAnswer(400, "VALIDATION_FAILED")
    }

    @Test
    fun deleteCaptureRule() = console(editable()) {
        val s = signIn()
        call(HttpMethod.Post, "/api/capture-rules", s, form = mapOf("id" to "c1", "host" to "h")).assertAnswer(201)
        call(HttpMethod.Delete, "/api/capture-rules/c1", s).assertAnswer(200)
        assertTrue(config.captureRules.rules().isEmpty())
        call(HttpMethod.Delete, "/api/capture-rules/c1", s).assertAnswer(404, "NOT_FOUND")
    }

    /** With the host's edit switches off (the default), each edit route refuses with its own code. */
    @Test
    fun editSwitchesOffRefuseEdits() = console {
        val s = signIn()
        call(HttpMethod.Post, "/api/mocks", s, form = rule("r1")).assertAnswer(403, "MOCKS_DISABLED")
        call(HttpMethod.Post, "/api/capture-rules", s, form = mapOf("id" to "c1", "host" to "h")).assertAnswer(403, "CAPTURE_RULES_DISABLED")
        call(HttpMethod.Post, "/api/files/docs", s, form = mapOf("path" to "a.txt")).assertAnswer(403, "FILES_DISABLED")
        call(HttpMethod.Delete, "/api/preferences/settings?key=theme", s).assertAnswer(403, "PREFERENCES_DISABLED")
        assertTrue(config.mockEngine.rules().isEmpty() && config.captureRules.rules().isEmpty())
    }
}
