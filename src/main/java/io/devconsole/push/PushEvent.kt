package io.devconsole.push

/** One received or simulated push; [id] is stable even when [messageId] is null. */
public data class PushEvent(
    val id: String,
    val provider: String,
    val messageId: String?,
    val data: Map<String, String>,
    val source: String,
    val receivedAtEpochMs: Long,
)
