package io.devconsole.server.ktor

import io.ktor.server.application.ApplicationCall
import io.ktor.util.date.GMTDate

/** Carries the bearer token for browser WebSockets, which cannot send an Authorization header. */
private const val STREAM_SESSION_COOKIE = "devconsole_stream"

internal fun setStreamSessionCookie(call: ApplicationCall, token: String) {
    call.response.cookies.append(
        STREAM_SESSION_COOKIE,
        token,
        path = "/",
        httpOnly = true,
        extensions = mapOf("SameSite" to "Strict"),
    )
}

/** Expires the stream cookie, with the same attributes it was set with. */
internal fun clearStreamSessionCookie(call: ApplicationCall) {
    call.response.cookies.append(
        STREAM_SESSION_COOKIE,
        "",
        maxAge = 0L,
        expires = GMTDate.START,
        path = "/",
        httpOnly = true,
        extensions = mapOf("SameSite" to "Strict"),
    )
}

/** The stream cookie's token, or "" when there is none. */
internal fun streamSessionCookie(call: ApplicationCall): String = call.request.cookies[STREAM_SESSION_COOKIE].orEmpty()
