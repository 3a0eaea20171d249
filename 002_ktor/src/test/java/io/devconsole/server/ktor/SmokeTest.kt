package io.devconsole.server.ktor

import io.ktor.http.HttpMethod
import kotlin.test.Test

class SmokeTest {
    @Test
    fun signInAndStatus() = console {
        val signed = signIn()
        get("/api/status", signed).assertAnswer(200)
        get("/api/status", null).assertAnswer(401, "AUTH_REQUIRED")
        call(HttpMethod.Post, "/api/session/logout", signed).assertAnswer(204)
    }
}
