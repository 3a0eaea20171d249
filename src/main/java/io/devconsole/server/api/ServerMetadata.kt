package io.devconsole.server.api

/** Static facts about the app and server; [captureCategories] lists the enabled categories in order. */
public data class ServerMetadata(
    val appDisplayName: String = "",
    val protocolVersion: Int = 1,
    val buildVariant: String = "",
    val captureCategories: List<String> = listOf("network", "mocks", "state", "push", "inspection"),
)
