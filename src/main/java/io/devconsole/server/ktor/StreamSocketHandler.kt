package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.ktor.http.HttpHeaders
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Authenticates and bootstraps the realtime WebSocket stream.
 * Enforces that the initial `client.hello` arrives before streaming.
 *
 * @param sessionAuthority Validates the caller's session on every tick.
 * @param streamHub        Provides the event flow to forward over the socket.
 */
suspend fun DefaultWebSocketServerSession.handleStreamSocket(
    sessionAuthority: SessionAuthority,
    streamHub: EventStreamHub,
) {
    // Reject requests whose Origin header does not match the server's own
    // Host. Requests without an Origin header are permitted.
    val origin = call.request.headers[HttpHeaders.Origin]
    if (origin != null) {
        val host = call.request.headers[HttpHeaders.Host] ?: ""
        if (origin != "http://$host") {
            close(
                CloseReason(
                    CloseReason.Codes.VIOLATED_POLICY,
                    "ORIGIN_REJECTED",
                )
            )
            return
        }
    }

    // Accept the Bearer token from the Authorization header first, then fall
    // back to the stream session cookie. An empty or absent value is treated
    // as unauthorised.
    val authorizationHeader = call.request.headers[HttpHeaders.Authorization].orEmpty()
    // A header without the "Bearer " prefix is left unchanged and used whole as the token.
    val bearerHeaderToken = authorizationHeader.removePrefix("Bearer ")
    val authorization = bearerHeaderToken
        .ifBlank { streamSessionCookie(call) }
    if (authorization.isBlank() || !sessionAuthority.isAuthorized(authorization)) {
        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "AUTH_REQUIRED"))
        return
    }

    // The first frame from the client must be the protocol handshake.
    // receiveCatching() yields a null result instead of throwing when the
    // channel is closed.
    val hello = incoming.receiveCatching().getOrNull() as? Frame.Text
    // Plain substring check on the raw text, so spacing after the colon must match exactly. A
    // closed channel or a non-text first frame gives null and is rejected.
    if (hello?.data?.decodeToString()?.contains("\"type\":\"client.hello\"") != true) {
        close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "HELLO_REQUIRED"))
        return
    }

    // Sent only after both auth and the hello succeed, before any event frame.
    send(
        Frame.Text(
            """{"type":"server.welcome","protocolVersion":1,"currentSequence":${streamHub.currentSequence},"heartbeatSeconds":20}"""
        ),
    )

    // Forward all events from the hub to this connection until revoked or cancelled.
    val streamJob = launch {
        streamHub.events.collect { event ->
            send(
                Frame.Text(
                    """{"type":"server.stream.event","streamId":"${event.streamId}","sequence":${event.sequence},"event":${event.eventJson}}"""
                ),
            )
        }
    }

    try {
        while (isActive) {
            // Revocation is noticed within about 100 ms of the token becoming invalid, plus the
            // time isAuthorized takes.
            delay(100)
            // Re-check revocation on every iteration so a session token that
            // is invalidated after the stream was established stops
            // receiving events.
            if (!sessionAuthority.isAuthorized(authorization)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "AUTH_REVOKED"))
                break
            }
        }
    } finally {
        // Runs on break, cancellation or error, so the hub collector never outlives this handler.
        streamJob.cancel()
    }
}
