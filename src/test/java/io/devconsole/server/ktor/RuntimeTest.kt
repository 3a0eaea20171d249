package io.devconsole.server.ktor

import io.devconsole.server.api.BindingMode
import io.devconsole.server.api.Endpoint
import io.devconsole.server.api.ServerStartResult
import io.devconsole.server.api.StartRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RuntimeTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val http = HttpClient.newHttpClient()

    /** [count] listening sockets on consecutive loopback ports. */
    private fun occupy(count: Int): List<ServerSocket> {
        // Binds a random base port, then the next count - 1 ports. If any of them is busy, it
        // closes what it opened and tries a new base. For example, base 50000 with count 3 takes
        // 50000, 50001 and 50002.
        while (true) {
            val sockets = mutableListOf(ServerSocket(0, 50, loopback))
            try {
                repeat(count - 1) { sockets += ServerSocket(sockets[0].localPort + it + 1, 50, loopback) }
                return sockets
            } catch (taken: Exception) {
                sockets.forEach(ServerSocket::close)
            }
        }
    }

    private fun send(port: Int, path: String, build: HttpRequest.Builder.() -> Unit): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).apply(build).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun refusedStartsBindNothing() {
        val server = DevConsoleServer(DevConsoleModuleConfig())
        // 9000..8999 is an empty range, 65536 is past the last port, and a TTL of 0 is refused.
        // Each answers InvalidConfiguration without binding.
        listOf(StartRequest(portRange = 9000..8999), StartRequest(portRange = 65535..65536), StartRequest(sessionCodeTtlMs = 0))
            .forEach { assertIs<ServerStartResult.InvalidConfiguration>(server.start(it), it.toString()) }
        assertEquals(ServerStartResult.DisabledForBuild, DevConsoleServer(DevConsoleModuleConfig(), enabledForBuild = false).start())
        // The permission callback is asked only for LOCAL_NETWORK binding; when it answers false
        // the server does not start.
        assertEquals(
            ServerStartResult.LocalNetworkPermissionRequired,
            DevConsoleServer(DevConsoleModuleConfig(), localNetworkPermitted = { false }).start(StartRequest(BindingMode.LOCAL_NETWORK)),
        )
    }

    @Test
    fun everyPortTakenGivesPortUnavailable() {
        val taken = occupy(3)
        val server = DevConsoleServer(DevConsoleModuleConfig())
        try {
            // The range is exactly the three held ports, so every candidate is taken and the
            // result repeats the range.
            val range = taken.first().localPort..taken.last().localPort
            assertEquals(ServerStartResult.PortUnavailable(range), server.start(StartRequest(portRange = range)))
        } finally {
            server.stop()
            taken.forEach(ServerSocket::close)
        }
    }

    @Test
    fun startsOnFirstFreePortOfRange() {
        // Two consecutive ports with the second released, so the range taken..free has only its
        // last port free and the server must skip the first.
        val (taken, free) = occupy(2)
        free.close()
        val config = DevConsoleModuleConfig()
        val server = DevConsoleServer(config)
        try {
            val port = free.localPort
            val started = assertIs<ServerStartResult.Started>(server.start(StartRequest(portRange = taken.localPort..port)))
            val endpoint = Endpoint("127.0.0.1", port, BindingMode.LOOPBACK)
            assertEquals(endpoint, started.endpoint)
            assertEquals(endpoint, config.boundEndpoint())
            // The session code travels in the URL fragment after "#code=", not in the query.
            assertEquals("http://127.0.0.1:$port/#code=${started.sessionCode.code}", started.sessionCode.browserUrl)
        } finally {
            server.stop()
            taken.close()
        }
    }

    @Test
    fun signInOverHttpAndSessionStopStopsTheServer() {
        // A port that was free a moment ago, released so the server can bind it as a one-port
        // range.
        val port = ServerSocket(0, 50, loopback).use { it.localPort }
        val config = DevConsoleModuleConfig()
        val server = DevConsoleServer(config)
        try {
            val started = assertIs<ServerStartResult.Started>(server.start(StartRequest(portRange = port..port)))
            val signIn = send(port, "/api/session") {
                header("Content-Type", "application/x-www-form-urlencoded")
                POST(HttpRequest.BodyPublishers.ofString("code=${started.sessionCode.code}"))
            }
            assertEquals(200, signIn.statusCode(), signIn.body())
            val tokens = Json.parseToJsonElement(signIn.body()).jsonObject
            val bearer = "Bearer ${tokens.string("accessToken")}"
            assertEquals(200, send(port, "/api/status") { header("Authorization", bearer) }.statusCode())

            // Stopping needs the bearer, an Origin matching the served host and the CSRF token. It
            // answers 202 before the server has gone down.
            val stop = send(port, "/api/session/stop") {
                header("Authorization", bearer)
                header("Origin", "http://127.0.0.1:$port")
                header("X-DevConsole-CSRF", tokens.string("csrfToken"))
                POST(HttpRequest.BodyPublishers.noBody())
            }
            assertEquals(202, stop.statusCode(), stop.body())
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 seconds until the port can be bound again and boundEndpoint is
            // cleared.
            while (runCatching { ServerSocket(port, 50, loopback).close() }.isFailure || config.boundEndpoint() != null) {
                assertTrue(System.currentTimeMillis() < deadline, "server on $port still up after the session stop")
                Thread.sleep(100)
            }
        } finally {
            server.stop()
        }
    }
}
