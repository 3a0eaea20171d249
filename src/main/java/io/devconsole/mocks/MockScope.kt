package io.devconsole.mocks

/** How long a mock rule lives: SESSION rules are dropped by a session reset, PERSISTENT ones stay. */
public enum class MockScope { SESSION, PERSISTENT }
