package io.devconsole.api

/** Captures traffic to [host], optionally only for [method] (null = any) and paths under [pathPrefix]. */
public class CaptureRule private constructor(
    public val id: String,
    public val host: String,
    public val method: String?,
    public val pathPrefix: String?,
    public val enabled: Boolean,
) {
    public companion object {
        private val ID = Regex("[A-Za-z0-9._-]{1,64}")

        /**
         * Validates and builds a rule. Throws IllegalArgumentException for a malformed id, a blank
         * host or a path prefix not starting with "/". A blank method or prefix means none; the
         * method is upper-cased.
         */
        public fun of(
            id: String,
            host: String,
            method: String?,
            pathPrefix: String?,
            enabled: Boolean = true,
        ): CaptureRule {
            require(ID.matches(id)) { "invalid capture rule id" }
            require(host.isNotBlank()) { "host is required" }
            val prefix = pathPrefix?.takeIf(String::isNotBlank)
            require(prefix == null || prefix.startsWith("/")) { "pathPrefix must start with /" }
            return CaptureRule(id, host.trim(), method?.trim()?.takeIf(String::isNotEmpty)?.uppercase(), prefix, enabled)
        }
    }
}
