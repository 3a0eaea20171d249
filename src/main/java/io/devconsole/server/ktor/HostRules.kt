package io.devconsole.server.ktor

import java.net.URI

/** The hosts revocation rechecks may contact: loopback only. */
internal fun revocationRecheckPermittedHosts(): Set<String> = setOf("localhost", "127.0.0.1", "::1")

/**
 * True when the host of [target] (an absolute URL or a bare host, port and IPv6 brackets
 * stripped) equals an entry of [allowedHosts], ignoring case. No subdomain matching; a blank or
 * unreadable host is refused.
 */
internal fun permitsHostOf(allowedHosts: Set<String>, target: String): Boolean {
    val host = hostOfTarget(target)
    return host.isNotEmpty() && allowedHosts.any { it.equals(host, ignoreCase = true) }
}

@JvmName("permitsHostOfExt")
internal fun Set<String>.permitsHostOf(target: String): Boolean = permitsHostOf(this, target)

private fun hostOfTarget(target: String): String {
    val value = target.trim()
    val host = when {
        "://" in value -> runCatching { URI(value).host }.getOrNull().orEmpty()
        value.startsWith("[") || value.count { it == ':' } > 1 -> value
        else -> value.substringBefore(':')
    }
    return host.removePrefix("[").substringBefore(']').lowercase()
}
