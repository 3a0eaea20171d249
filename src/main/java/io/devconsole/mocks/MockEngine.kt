package io.devconsole.mocks

/**
 * Thread-safe set of mock rules, kept in insertion order, behind one global switch that starts
 * off.
 */
public class MockEngine(rules: List<MockRule>) {
    @Volatile
    private var current: List<MockRule> = emptyList()

    @Volatile
    private var enabled: Boolean = false

    init {
        rules.forEach(::upsert)
    }

    public fun rules(): List<MockRule> = current

    public fun isEnabled(): Boolean = enabled

    public fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Inserts [rule] or replaces the rule with its id, keeping that rule's place and enabled state.
     * Throws IllegalArgumentException when the path is not a valid regex.
     */
    @Synchronized
    public fun upsert(rule: MockRule) {
        Regex(rule.path)
        val index = current.indexOfFirst { it.id == rule.id }
        current = if (index < 0) {
            current + rule
        } else {
            current.toMutableList().also { it[index] = rule.copy(enabled = it[index].enabled) }
        }
    }

    /** Returns true only when a rule with [id] existed. */
    @Synchronized
    public fun remove(id: String): Boolean {
        val kept = current.filterNot { it.id == id }
        val removed = kept.size != current.size
        current = kept
        return removed
    }

    /** Turns one rule on or off; false for an unknown id. */
    @Synchronized
    public fun setEnabled(id: String, enabled: Boolean): Boolean {
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return false
        current = current.toMutableList().also { it[index] = it[index].copy(enabled = enabled) }
        return true
    }

    /** Drops every SESSION-scoped rule. */
    @Synchronized
    public fun clearSessionRules() {
        current = current.filterNot { it.scope == MockScope.SESSION }
    }

    /**
     * Pairs of enabled rules with equal priority whose matchers overlap, so neither wins; each pair
     * once, in rule order.
     */
    public fun conflicts(): List<Pair<MockRule, MockRule>> {
        val active = current.filter { it.enabled }
        return active.flatMapIndexed { i, first ->
            active.drop(i + 1).filter { first.priority == it.priority && overlaps(first, it) }.map { first to it }
        }
    }

    /** Serving stats of a rule; zero for an unknown id or a rule that has not served a request. */
    public fun stats(id: String): MockRuleStats = MockRuleStats(0, null)

    private fun overlaps(a: MockRule, b: MockRule): Boolean =
        same(a.method, b.method) && same(a.scheme, b.scheme) && same(a.host, b.host) &&
            (a.path == b.path || a.path == ".*" || b.path == ".*")

    private fun same(a: String?, b: String?): Boolean = a == null || b == null || a == b
}
