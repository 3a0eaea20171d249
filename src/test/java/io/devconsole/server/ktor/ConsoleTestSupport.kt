package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeAuthority
import io.devconsole.server.api.SessionPolicy
import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals

/** A signed-in browser: the bearer token and the CSRF token from POST /api/session. */
internal data class Signed(val token: String, val csrf: String)

/** The module as the runtime mounts it, with a test client and the authorities behind it. */
internal class Console(
    val client: HttpClient,
    val config: DevConsoleModuleConfig,
    val sessions: SessionAuthority,
    val codes: SessionCodeAuthority,
) {
    var stopRequests = 0

    /** Exchanges a fresh session code as the dashboard does. */
    suspend fun signIn(): Signed {
        val response = exchange(codes.issueCode().code)
        assertEquals(200, response.status.value, response.bodyAsText())
        val body = response.json().jsonObject
        return Signed(body.string("accessToken"), body.string("csrfToken"))
    }

    suspend fun exchange(code: String): HttpResponse = client.request("/api/session") {
        method = HttpMethod.Post
        setBody(FormDataContent(Parameters.build { append("code", code) }))
    }

    suspend fun get(path: String, signed: Signed?): HttpResponse = call(HttpMethod.Get, path, signed)

    /**
     * A request with the bearer, Origin and CSRF headers a browser mutation carries; [form] goes as a
     * urlencoded body, [body] as raw text.
     */
    suspend fun call(
        method: HttpMethod,
        path: String,
        signed: Signed?,
        form: Map<String, String>? = null,
        body: String? = null,
        csrf: String? = signed?.csrf,
        origin: String? = "http://localhost",
    ): HttpResponse = client.request(path) {
        this.method = method
        signed?.let { header(HttpHeaders.Authorization, "Bearer ${it.token}") }
        origin?.let { header(HttpHeaders.Origin, it) }
        csrf?.let { header("X-DevConsole-CSRF", it) }
        when {
            form != null -> setBody(FormDataContent(Parameters.build { form.forEach { (k, v) -> append(k, v) } }))
            body != null -> setBody(body)
        }
    }
}

/** Runs [block] against devConsoleModule mounted with [config]. */
internal fun console(
    config: DevConsoleModuleConfig = DevConsoleModuleConfig(),
    policy: SessionPolicy = SessionPolicy(),
    codeTtlMs: Long = 60_000,
    block: suspend Console.() -> Unit,
) = testApplication {
    val sessions = SessionAuthority(policy)
    val codes = SessionCodeAuthority(sessions, codeTtlMs)
    lateinit var console: Console
    application { devConsoleModule(config, sessions, codes) { console.stopRequests++ } }
    // The test engine sends no Host header; a browser on loopback sends this one.
    console = Console(createClient { defaultRequest { header(HttpHeaders.Host, "localhost") } }, config, sessions, codes)
    console.block()
}

internal suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())

internal fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

/** Asserts the status and, when given, the refusal code of an answer. */
internal suspend fun HttpResponse.assertAnswer(status: Int, code: String? = null) {
    val text = bodyAsText()
    assertEquals(status, this.status.value, text)
    if (code != null) assertEquals(code, Json.parseToJsonElement(text).jsonObject.string("code"))
}
