package io.devconsole.push

/** A push to simulate: [provider] name, payload [data], optional [messageId], and a provenance [source]. */
public data class PushInput(
    val provider: String,
    val data: Map<String, String>,
    val messageId: String?,
    val source: String,
)
