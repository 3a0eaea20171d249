package io.devconsole.server.api

/** Host-supplied health counters; the server fills the principal count per request. */
public data class SdkHealthSnapshot(
    val activeServerGenerations: Int = 0,
    val connectedPrincipals: Int = 0,
)
