package io.devconsole.mocks

/** How many requests a rule served, and when it last did (null = never). */
public data class MockRuleStats(val hits: Long, val lastHitEpochMs: Long?)
