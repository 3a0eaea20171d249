package io.devconsole.state

/**
 * Definition of one feature flag. [source] is a provenance label such as "local"; an empty
 * [allowedValues] means any value of [type].
 */
public data class FeatureFlag(
    val key: String,
    val description: String,
    val type: FeatureFlagType,
    val defaultValue: String,
    val source: String,
    val mutable: Boolean,
    val allowedValues: List<String> = emptyList(),
)
