package io.devconsole.state

/** Outcome of one state mutation. */
public sealed interface StateMutationResult {
    /** Applied; [snapshot] holds the provider's values after the change. */
    public data class Success(val snapshot: Map<String, String>) : StateMutationResult

    /** Refused, for example for a malformed body. */
    public data class Rejected(val reason: String) : StateMutationResult
}
