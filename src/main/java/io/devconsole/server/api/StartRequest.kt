package io.devconsole.server.api

/** Request to start the local server. */
public data class StartRequest(
    val bindingMode: BindingMode = BindingMode.LOOPBACK,
    val portRange: IntRange = 8080..8099,
    val sessionCodeTtlMs: Long = 300_000,
)
