package io.devconsole.server.api

/** Browser session policy for the server runtime. */
public data class SessionPolicy(val maxAuthenticatedSessions: Int = 10) {
    init {
        // Zero or negative values throw IllegalArgumentException at construction; the default 10
        // passes.
        require(maxAuthenticatedSessions > 0) { "maxAuthenticatedSessions must be positive" }
    }
}
