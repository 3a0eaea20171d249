/*
 * Closed set of startup outcomes: only Started carries the endpoint and session code, and the rest
 * say why no server began.
 */
package io.devconsole.server.api

/** Result of requesting server startup. */
public sealed interface ServerStartResult {
    public data class Started(val endpoint: Endpoint, val sessionCode: SessionCodeInfo) : ServerStartResult

    public data object DisabledForBuild : ServerStartResult

    public data object LocalNetworkPermissionRequired : ServerStartResult

    public data class InvalidConfiguration(val detail: String) : ServerStartResult

    /**
     * Carries the whole port range that was attempted, such as 8080..8099, not a single port.
     */
    public data class PortUnavailable(val attempted: IntRange) : ServerStartResult

    public data class NoEligibleNetwork(val detail: String) : ServerStartResult

    public data class Failed(val detail: String) : ServerStartResult
}
