package io.devconsole.server.ktor

/**
 * Adapts a host set to a (String) -> Boolean predicate through permitsHostOf.
 */
internal class PermitsHostFunction(private val receiver: Set<String>) : (String) -> Boolean {
    override fun invoke(host: String): Boolean = receiver.permitsHostOf(host)
}
