/*
 * Tests for the feature-flag, state-provider, remote-config and push endpoints. Each test builds a
 * DevConsoleModuleConfig, runs it through the `console` helper, signs in and calls the routes. It
 * then checks both the JSON answer and the config objects those routes read and write. flags() and
 * state() build the two shared fixtures, and values() reads every flag back so refusal tests can
 * prove a rejected request left nothing changed.
 */
package io.devconsole.server.ktor

import io.devconsole.push.InMemoryPushStore
import io.devconsole.push.PushEvent
import io.devconsole.remoteconfig.RemoteConfigSnapshot
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.state.FeatureFlag
import io.devconsole.state.FeatureFlagType
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.state.StateMutationResult
import io.devconsole.stubs.RecordingPushSimulator
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals

class StateFlagJobsTest {
    /**
     * Four flags cover a boolean, a number, a string limited by allowedValues and an immutable
     * string. Editing is switched on so that the refusals in flagOverrideRefusals come from
     * validation and not from the toggle.
     */
    private fun flags() = DevConsoleModuleConfig().apply {
        featureFlagsEditable = true
        featureFlags = SessionFeatureFlags(
            listOf(
                FeatureFlag("newCheckout", "New checkout", FeatureFlagType.BOOLEAN, "false", "local", mutable = true),
                FeatureFlag("timeoutMs", "Timeout", FeatureFlagType.NUMBER, "3000", "local", mutable = true),
                FeatureFlag("theme", "Theme", FeatureFlagType.STRING, "dark", "remote", mutable = true, listOf("dark", "light")),
                FeatureFlag("region", "Region", FeatureFlagType.STRING, "eu", "remote", mutable = false),
            ),
        )
    }

    private fun state() = DevConsoleModuleConfig().apply {
        stateMutationsEnabled = true
        // Both the snapshot lambda and the setItems mutator capture this one counter, so a
        // successful mutation shows up in later snapshots. It starts at 2, which the refusal test
        // expects to find unchanged.
        val items = AtomicInteger(2)
        // setItems accepts only a body that parses as an Int. For example, "5" stores 5 and
        // answers Success, while "many" answers Rejected("not a number"), which the test at
        // stateMutationRefusals expects as 400 VALIDATION_FAILED.
        stateRegistry.register(
            "cart",
            snapshot = { mapOf("items" to "${items.get()}") },
            mutators = mapOf(
                "setItems" to { body ->
                    body.toIntOrNull()?.let { items.set(it); StateMutationResult.Success(mapOf("items" to "$it")) }
                        ?: StateMutationResult.Rejected("not a number")
                },
            ),
        )
    }

    /**
     * The expected list in flagOverrideRefusals assumes flags() returns the flags in the order
     * they were declared.
     */
    private fun values(config: DevConsoleModuleConfig) = config.featureFlags.flags().map { config.featureFlags.value(it.key) }

    @Test
    fun listFeatureFlags() = console(flags()) {
        // The override is set straight on the store, without HTTP, so the listing should show
        // value "light" beside defaultValue "dark".
        config.featureFlags.override("theme", "light")
        val data = get("/api/flags", signIn()).json().jsonObject.getValue("data").jsonArray
        assertEquals(4, data.size)
        val theme = """{"key":"theme","description":"Theme","type":"STRING","value":"light","defaultValue":"dark",
            |"source":"remote","mutable":true,"allowedValues":["dark","light"]}""".trimMargin()
        // Index 2 is the theme flag because the listing keeps declaration order. Both sides are
        // parsed before comparing, so key order and the newline left by trimMargin do not matter.
        assertEquals(Json.parseToJsonElement(theme), data[2])
    }

    @Test
    fun overrideFeatureFlag() = console(flags()) {
        val s = signIn()
        // The body here is a quoted JSON string, not bare text.
        call(HttpMethod.Put, "/api/flags/newCheckout", s, body = "\"true\"").assertAnswer(200)
        assertEquals("true", config.featureFlags.value("newCheckout"))
        val audit = config.commandAuditLog.events().last()
        assertEquals(CommandAuditResult.SUCCESS, audit.result)
        // The audit entry records the old and new values and whether anything changed, all as
        // strings.
        assertEquals(mapOf("before" to "false", "after" to "true", "changed" to "true"), audit.parameters)
    }

    /** An immutable flag, a value outside allowedValues, a wrong type or an unknown key change nothing. */
    @Test
    fun flagOverrideRefusals() = console(flags()) {
        val s = signIn()
        // All five cases answer the same 400 VALIDATION_FAILED code, so this loop checks only that
        // each one is refused, not which check refused it.
        listOf("region" to "us", "theme" to "blue", "newCheckout" to "yes", "timeoutMs" to "soon", "missing" to "x").forEach { (key, value) ->
            call(HttpMethod.Put, "/api/flags/$key", s, body = value).assertAnswer(400, "VALIDATION_FAILED")
        }
        // The toggle is flipped after the console has started, so this relies on the route reading
        // featureFlagsEditable on each request.
        config.featureFlagsEditable = false
        call(HttpMethod.Put, "/api/flags/newCheckout", s, body = "true").assertAnswer(403, "FEATURE_FLAGS_DISABLED")
        // All six refused requests left every flag at its default.
        assertEquals(listOf("false", "3000", "dark", "eu"), values(config))
    }

    @Test
    fun listStateProviders() = console(state()) {
        // The text is compared exactly, so the field order matters and the listing must not
        // include any values.
        assertEquals("""{"data":[{"id":"cart","mutators":["setItems"]}]}""", get("/api/state", signIn()).bodyAsText())
    }

    @Test
    fun stateSnapshot() = console(state()) {
        val s = signIn()
        // The detail answer adds the snapshot values, where "2" is the counter's starting value.
        assertEquals("""{"id":"cart","values":{"items":"2"},"mutators":["setItems"]}""", get("/api/state/cart", s).bodyAsText())
        get("/api/state/none", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun mutateState() = console(state()) {
        val s = signIn()
        // The mutation answer carries the new snapshot but no mutators list.
        assertEquals("""{"id":"cart","values":{"items":"5"}}""", call(HttpMethod.Post, "/api/state/cart/setItems", s, body = "5").bodyAsText())
        assertEquals("5", config.stateRegistry.snapshot("cart")?.get("items"))
    }

    @Test
    fun stateMutationRefusals() = console(state()) {
        val s = signIn()
        // An unknown mutator name is answered with 404, the same as an unknown provider.
        call(HttpMethod.Post, "/api/state/cart/clear", s, body = "").assertAnswer(404, "NOT_FOUND")
        call(HttpMethod.Post, "/api/state/cart/setItems", s, body = "many").assertAnswer(400, "VALIDATION_FAILED")
        config.stateMutationsEnabled = false
        // Once mutations are disabled, even a valid number is refused, and the snapshot below
        // still shows "2".
        call(HttpMethod.Post, "/api/state/cart/setItems", s, body = "7").assertAnswer(403, "STATE_MUTATION_DISABLED")
        assertEquals(mapOf("items" to "2"), config.stateRegistry.snapshot("cart"))
    }

    @Test
    fun remoteConfig() = console(
        DevConsoleModuleConfig().apply {
            // The second snapshot has no fetch time and no values, to check that they serialize as
            // null and {}.
            remoteConfigSnapshots = { listOf(RemoteConfigSnapshot("remote", mapOf("welcome" to "Hi"), 1234), RemoteConfigSnapshot("local", emptyMap(), null)) }
        },
    ) {
        assertEquals(
            """{"data":[{"provider":"remote","fetchedAtEpochMs":1234,"values":{"welcome":"Hi"}},""" +
                """{"provider":"local","fetchedAtEpochMs":null,"values":{}}]}""",
            get("/api/remote-config", signIn()).bodyAsText(),
        )
    }

    @Test
    fun listPushEvents() = console(
        DevConsoleModuleConfig().apply {
            // The event is recorded before the console starts, and its null messageId must come
            // back as an explicit null.
            pushStore = InMemoryPushStore().apply { record(PushEvent("p1", "fcm", null, mapOf("k" to "v"), "device", 42)) }
        },
    ) {
        assertEquals(
            """{"data":[{"id":"p1","provider":"fcm","messageId":null,"data":{"k":"v"},"source":"device","receivedAtEpochMs":42}]}""",
            get("/api/push", signIn()).bodyAsText(),
        )
    }

    @Test
    fun simulatePush() {
        val store = InMemoryPushStore()
        // The same store backs both pushStore and the simulator, so events the simulator records
        // can be read back here directly.
        console(DevConsoleModuleConfig().apply { pushStore = store; pushSimulator = RecordingPushSimulator(store) }) {
            // The test expects the "data." prefix to be stripped from form field names, so
            // "data.title" becomes the entry "title".
            val form = mapOf("provider" to "fcm", "messageId" to "m1", "data.title" to "Hi")
            val answer = call(HttpMethod.Post, "/api/push/simulate", signIn(), form = form)
            answer.assertAnswer(200)
            val event = store.events().single()
            // The id and receive time are generated, so they are copied from the stored event. The
            // source must be "local-simulation".
            assertEquals(PushEvent(event.id, "fcm", "m1", mapOf("title" to "Hi"), "local-simulation", event.receivedAtEpochMs), event)
            // The simulate answer returns the id of the event it stored.
            assertEquals(event.id, answer.json().jsonObject.string("id"))
        }
    }
}
