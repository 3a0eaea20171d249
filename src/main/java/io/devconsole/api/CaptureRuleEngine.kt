package io.devconsole.api

/** Thread-safe set of capture rules keyed by id, kept in insertion order. */
public class CaptureRuleEngine {
    private val rules = LinkedHashMap<String, CaptureRule>()

    @Synchronized
    public fun rules(): List<CaptureRule> = rules.values.toList()

    /** Inserts [rule] or replaces the rule with the same id in place. */
    @Synchronized
    public fun upsert(rule: CaptureRule) {
        rules[rule.id] = rule
    }

    /** Returns true only when a rule with [id] existed. */
    @Synchronized
    public fun remove(id: String): Boolean = rules.remove(id) != null
}
