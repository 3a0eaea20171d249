package io.devconsole.api

/** One event published on the live stream; [eventJson] is already serialised JSON. */
public data class EventEnvelope(val streamId: String, val sequence: Long, val eventJson: String)
