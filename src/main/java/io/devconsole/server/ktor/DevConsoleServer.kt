/*
 * Starts one embedded CIO server on the first usable port of a requested range and stops it again.
 * start checks the build and network permissions, validates the port range and code TTL, and picks
 * the host. It then makes one session authority and one code authority, shared by the module of
 * every port tried. The engine that binds is kept in server, and the endpoint is written into
 * config. stop shuts that engine down and clears the endpoint, and the module can call stop itself
 * through its callback.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.BindingMode
import io.devconsole.server.api.Endpoint
import io.devconsole.server.api.ServerStartResult
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeAuthority
import io.devconsole.server.api.SessionPolicy
import io.devconsole.server.api.StartRequest
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket

/**
 * Starts and stops the dev console server. [enabledForBuild] and [localNetworkPermitted] are the
 * host's answers to whether this build may run the console and whether it may listen on the LAN.
 */
public class DevConsoleServer(
    private val config: DevConsoleModuleConfig,
    private val policy: SessionPolicy = SessionPolicy(),
    private val enabledForBuild: Boolean = true,
    private val localNetworkPermitted: () -> Boolean = { true },
) {
    // Written by start, by stop and by the thread the module's callback starts; @Volatile makes
    // each thread see the latest engine or null.
    @Volatile
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** Binds the first free port of the request's range and issues the first session code. */
    public fun start(request: StartRequest = StartRequest()): ServerStartResult {
        // The build gate is checked first, so a disabled build reports DisabledForBuild even when
        // the LAN permission is missing.
        if (!enabledForBuild) return ServerStartResult.DisabledForBuild
        if (request.bindingMode == BindingMode.LOCAL_NETWORK && !localNetworkPermitted()) {
            return ServerStartResult.LocalNetworkPermissionRequired
        }
        val range = request.portRange
        // For example, 9000..8999 is empty and 0..10 starts below 1; both give
        // InvalidConfiguration before any socket is opened.
        if (range.isEmpty() || range.first < 1 || range.last > 65535) {
            return ServerStartResult.InvalidConfiguration("portRange must be a non-empty range within 1..65535")
        }
        if (request.sessionCodeTtlMs <= 0) return ServerStartResult.InvalidConfiguration("sessionCodeTtlMs must be positive")
        return try {
            val host = when (request.bindingMode) {
                BindingMode.LOOPBACK -> "127.0.0.1"
                // This return leaves start itself, so a device with no LAN address gets
                // NoEligibleNetwork rather than Failed.
                BindingMode.LOCAL_NETWORK -> siteLocalAddress()
                    ?: return ServerStartResult.NoEligibleNetwork("no site-local IPv4 address")
            }
            val sessions = SessionAuthority(policy)
            val codes = SessionCodeAuthority(sessions, request.sessionCodeTtlMs)
            for (port in range) {
                // A taken port is skipped before CIO tries it, which would leave its failure uncaught.
                if (!portFree(host, port)) continue
                val candidate = embeddedServer(CIO, port = port, host = host) {
                    // stop runs on a new thread, so the code inside the module does not wait
                    // through the server's own shutdown grace period.
                    devConsoleModule(config, sessions, codes) { Thread { stop() }.start() }
                }
                try {
                    candidate.start(wait = false)
                } catch (failure: Exception) {
                    // CIO reports a taken port as a cancellation caused by the BindException.
                    if (generateSequence<Throwable>(failure) { it.cause }.none { it is BindException }) throw failure
                    // Releases the half-started engine at once, with no grace period, before the
                    // next port is tried.
                    candidate.stop(0, 0)
                    continue
                }
                server = candidate
                val endpoint = Endpoint(host, port, request.bindingMode)
                // A LAN bind adds the site-local address to allowedHosts, so requests naming that
                // address pass host checks.
                if (request.bindingMode == BindingMode.LOCAL_NETWORK) config.allowedHosts += host
                config.boundEndpoint = { endpoint }
                return ServerStartResult.Started(endpoint, codes.issueCode(endpoint))
            }
            // Reached only when every port in the range was taken or failed to bind.
            ServerStartResult.PortUnavailable(range)
        } catch (failure: Exception) {
            ServerStartResult.Failed(failure.message ?: failure.javaClass.simpleName)
        }
    }

    /** Stops the server, letting answers in flight finish. */
    public fun stop() {
        // Gives requests 500 ms to finish and 2 s in all; when no server is running, nothing
        // happens.
        server?.stop(500, 2_000)
        server = null
        config.boundEndpoint = { null }
    }

    // Binding a socket with backlog 1 and closing it again tests the port; any exception, such as
    // an address in use, counts as not free.
    private fun portFree(host: String, port: Int): Boolean =
        runCatching { ServerSocket(port, 1, InetAddress.getByName(host)).close() }.isSuccess

    // Takes the first IPv4 site-local address, in enumeration order, on an interface that is up
    // and not loopback.
    private fun siteLocalAddress(): String? = NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        ?.hostAddress
}
