package io.devconsole.mocks

/**
 * A mock rule: requests matching method, scheme and host (null = any) and the [path] regex get
 * [action] instead of a network reply. Higher [priority] wins.
 */
public data class MockRule(
    val id: String,
    val priority: Int,
    val method: String?,
    val scheme: String?,
    val host: String?,
    val path: String,
    val scope: MockScope,
    val action: MockAction,
    val sourceBodySnapshot: String?,
    val enabled: Boolean = true,
)
