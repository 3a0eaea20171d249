package io.devconsole.remoteconfig

/** Copy of one remote-config provider's values; [fetchedAtEpochMs] is null if never fetched. */
public data class RemoteConfigSnapshot(
    val provider: String,
    val values: Map<String, String>,
    val fetchedAtEpochMs: Long?,
)
