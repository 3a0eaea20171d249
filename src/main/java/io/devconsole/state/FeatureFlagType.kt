package io.devconsole.state

/** Value type of a feature flag; BOOLEAN takes "true"/"false", NUMBER any decimal number. */
public enum class FeatureFlagType { BOOLEAN, STRING, NUMBER }
