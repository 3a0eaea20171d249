package io.devconsole.state

import java.util.concurrent.ConcurrentHashMap

/** Feature flags with per-session overrides on top of their defaults; thread-safe. */
public class SessionFeatureFlags(flags: List<FeatureFlag>) {
    private val flags: List<FeatureFlag> = flags.toList()
    private val byKey: Map<String, FeatureFlag> = flags.associateBy { it.key }
    private val overrides = ConcurrentHashMap<String, String>()

    public fun flags(): List<FeatureFlag> = flags

    /** The session override, else the default; "" for an unknown key. */
    public fun value(key: String): String = overrides[key] ?: byKey[key]?.defaultValue.orEmpty()

    /**
     * Overrides [key] for this session. Throws IllegalArgumentException for an unknown or immutable
     * flag, a value outside its allowed values, or a value its type does not accept.
     */
    public fun override(key: String, value: String) {
        val flag = requireNotNull(byKey[key]) { "unknown flag" }
        require(flag.mutable) { "flag is not mutable" }
        require(flag.allowedValues.isEmpty() || value in flag.allowedValues) { "value not allowed" }
        require(
            when (flag.type) {
                FeatureFlagType.BOOLEAN -> value == "true" || value == "false"
                FeatureFlagType.NUMBER -> value.toBigDecimalOrNull() != null
                FeatureFlagType.STRING -> true
            },
        ) { "value does not fit type ${flag.type}" }
        overrides[key] = value
    }

    /** Drops every override. */
    public fun reset() {
        overrides.clear()
    }
}
