/*
 * Wraps an allowed-host set as a predicate delegating to permitsHostOf.
 */
package io.devconsole.server.ktor

internal class PermitsHostFunction(private val allowedHosts: Set<String>) : (String) -> Boolean {
    override fun invoke(host: String): Boolean = allowedHosts.permitsHostOf(host)
}
